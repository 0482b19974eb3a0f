/*
 * Launches the activity named by the package's launcher intent on a 360 by 640 dp xhdpi screen,
 * with native graphics so that drawing produces real pixels. It then reads the saved game back to
 * print its target and tiles.
 */
package com.mitario.game.math.mathpuzzles

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.ads.GameStore
import app.model.NumberPuzzle
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The start, not a test (the test command leaves it out): the host starts the app as a phone
 * does, from its launcher intent, then the screen goes to target/screen.png and its texts are
 * printed.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {

    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        // Throws NullPointerException through !! when the manifest declares no launcher activity.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, intent).setup().get()
        // Runs the work the activity posted during setup so the screen is complete before it is
        // drawn.
        ShadowLooper.idleMainLooper()
        val screen = activity.window.decorView
        // The bitmap takes the laid-out decor view's size; a width or height of zero would make
        // createBitmap throw.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val file = File("target/screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${context.javaClass.simpleName} started ${launcher.simpleName}; screen: ${file.absolutePath}")
        val game = NumberPuzzle(GameStore.getStringPref(activity, "gameSavedStr", "")!!)
        println("=${game.target} amid the tiles ${game.numbers.joinToString(" ")} ${game.operators.joinToString(" ")}")
        printTexts(screen)
    }

    private fun printTexts(view: View) {
        // Skips hidden views and their whole subtrees; isShown also needs every ancestor to be
        // visible.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotEmpty()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
