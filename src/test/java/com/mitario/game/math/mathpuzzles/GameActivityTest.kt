/*
 * Drives GameActivity through Robolectric as a player would, by dragging across the circular
 * selector and pressing buttons and dialog buttons. It then checks the texts on screen and the
 * game saved under gameSavedStr. Each test starts a fresh activity through launch(), which keeps
 * the controller for later pause, stop and restart calls. The helpers idle the main looper after
 * each click so posted work has run before the checks. Preferences set before launch() steer what
 * the activity does on start.
 */
package com.mitario.game.math.mathpuzzles

import android.Manifest
import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.ads.AdsHelper
import app.ads.GameStore
import app.model.NumberPuzzle
import app.model.Point
import com.google.android.gms.ads.AdView
import com.google.firebase.FirebaseApp
import com.mitario.game.math.mathpuzzles.views.SelectorView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.util.Timer
import kotlin.concurrent.schedule

/**
 * The game screen as a player uses it. The first game (res/raw/gamesinstall) has the numbers
 * 1 2 6 4 8 (n0..n4), the operators + - + + (o0..o3) and the target 11.
 */
@RunWith(RobolectricTestRunner::class)
class GameActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<GameActivity>
    /**
     * Reads the current controller's activity on each use, so it follows the latest launch().
     */
    private val activity get() = controller.get()

    @After
    fun clearFirebase() = FirebaseApp.clearInstancesForTest()

    private fun launch(): GameActivity {
        controller = Robolectric.buildActivity(GameActivity::class.java).setup()
        return activity
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Parses the saved game fresh from preferences on every call, so it shows only what the
     * activity has written so far.
     */
    private fun savedGame() = NumberPuzzle(GameStore.getStringPref(activity, "gameSavedStr", "")!!)

    private fun text(id: Int) = activity.findViewById<TextView>(id)?.text?.toString()

    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    private fun dialogMessage() = shadowOf(dialog()).message.toString()

    private fun press(button: Int) {
        dialog().getButton(button).performClick()
        idle()
    }

    /** Drags a finger over the tiles, "n2" the third number, "o0" the first operator, and lets go. */
    private fun drag(vararg tiles: String, release: Boolean = true) {
        val selector = activity.findViewById<SelectorView>(R.id.eqSelector)
        val game = savedGame()
        val count = game.numbers.size + game.operators.size
        // Draws the selector once into a throwaway bitmap before any touch, so its draw pass has
        // run.
        selector.draw(Canvas(Bitmap.createBitmap(selector.width, selector.height, Bitmap.Config.ARGB_8888)))
        // Tiles sit on a circle at 3.1/4 of the smaller half-size; a 720 by 720 view, for example,
        // gives 360 * 3.1 / 4 = 279.
        val radius = Math.min(selector.width / 2, selector.height / 2) * 3.1F / 4
        var action = MotionEvent.ACTION_DOWN
        var x = 0f
        var y = 0f
        for (tile in tiles) {
            // Numbers take the first indices and operators follow; with the first game's nine
            // tiles, "o0" is index 5 at 5 * 360 / 9 = 200 degrees.
            val angle = (tile.substring(1).toInt() + if (tile[0] == 'o') game.numbers.size else 0) * (Math.PI * 2) / count
            x = (selector.width / 2 + (radius * Math.cos(angle)).toInt()).toFloat()
            y = (selector.height / 2 + (radius * Math.sin(angle)).toInt()).toFloat()
            // The first tile starts the touch with ACTION_DOWN, and the later tiles are crossed
            // with ACTION_MOVE.
            selector.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
            action = MotionEvent.ACTION_MOVE
        }
        // Without the final ACTION_UP the finger stays down, so the equation is shown but not
        // submitted.
        if (release) selector.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0))
    }

    /** The first run stores the other two bundled games (targets 9 and 9) at level 0. */
    private fun storedGames(level: Int) = GameStore.parseGames(GameStore.getStringPref(app, "GAMES_LEVEL_$level", "")!!)

    /**
     * Collects texts from visible views only; any view that is not VISIBLE stops the walk, so
     * hidden subtrees add nothing.
     */
    private fun shownTexts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun summary() = shownTexts(activity.findViewById(R.id.summaryContainer))

    @Test
    fun startShowsInstalledGameAndSummaryThenRestoresSavedGame() {
        launch()
        assertTrue(activity.application is MyApplication)
        assertEquals("11", savedGame().target)
        assertEquals(listOf(app.getString(R.string.how_to_play)), summary())
        // 1 + 4 + 6 = 11, a solution, answered before the activity is destroyed.
        drag("n0", "o0", "n3", "o2", "n2")
        controller.pause().stop().destroy()

        launch()
        // The second launch restores the saved game and its answer instead of starting another
        // game.
        assertEquals("11", savedGame().target)
        assertEquals(1, savedGame().responses.size)
        // Level 0 still holds both stored games, so restoring used none of them.
        assertEquals(2, storedGames(0).size)
    }

    @Test
    fun dragShowsEquationAndRunningResultAndLoneNumberClears() {
        launch()
        // The finger is left down, so the partial 8 - 4 is shown and evaluated without being
        // submitted.
        drag("n4", "o1", "n3", release = false)
        assertEquals("8-4 = ", text(R.id.eqBody))
        assertEquals("4", text(R.id.eqResult))

        // A new touch on a single number replaces the partial equation; a lone number is no
        // equation, so the body clears and the lone_number summary shows.
        drag("n0")
        assertEquals("", text(R.id.eqBody))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.eqResult).visibility)
        assertEquals(listOf(app.getString(R.string.lone_number)), summary())
    }

    @Test
    fun submitFillsRowPraisesAndSortsRepeatsExtrasAndWrongOnes() {
        launch()
        val praise = listOf(R.string.text_excellent, R.string.text_fantastic, R.string.text_wonderful).map { app.getString(it) }

        drag("n0", "o0", "n3", "o2", "n2")
        assertEquals(listOf("1", "+", "4", "+", "6"), savedGame().responses.single().list)
        assertTrue(text(R.id.txtMessage) in praise)

        // The same tiles as the first answer in another order count as a repeat, so the answer
        // list keeps one entry.
        drag("n2", "o0", "n3", "o2", "n0")
        assertEquals(app.getString(R.string.ADD_EQ_text), text(R.id.txtMessage))
        assertEquals(1, savedGame().responses.size)

        // 6 + 4 + 2 - 1 = 11 but is not a stored solution, so it goes to the extras and shows in
        // the result row.
        drag("n2", "o0", "n3", "o2", "n1", "o1", "n0")
        assertEquals("6 + 4 + 2 - 1 ", text(R.id.result))
        // 1 + 2 = 3 misses the target of 11.
        drag("n0", "o0", "n1")
        assertEquals(app.getString(R.string.NOT_RESULT), text(R.id.txtMessage))
        // Pause comes first so that the saved game read back includes the extra.
        controller.pause()
        assertEquals(listOf("6", "+", "4", "+", "2", "-", "1"), savedGame().extraResponses.single().list)
    }

    @Test
    fun finishingAGameShowsProgressAndItsButtonStartsTheNextStoredGame() {
        launch()
        // The first game's four solutions, all reaching 11: 1 + 4 + 6, 8 + 4 - 1, 8 + 2 + 1 and 8
        // + 6 - 4 + 1.
        drag("n0", "o0", "n3", "o2", "n2")
        drag("n4", "o0", "n3", "o1", "n0")
        drag("n4", "o0", "n1", "o2", "n0")
        drag("n4", "o0", "n2", "o1", "n3", "o2", "n0")
        assertTrue(savedGame().isFinished())
        assertEquals(String.format(app.getString(R.string.level), 2, 1), text(R.id.level))

        // The next game is taken from level 0's stored list, which drops to one game, and the
        // played count reaches two.
        click(R.id.newGame)
        assertEquals("9", savedGame().target)
        assertTrue(savedGame().responses.isEmpty())
        assertEquals(1, storedGames(0).size)
        assertEquals(2, GameStore.getIntPref(app, "GAMES_PLAYED", 0))
    }

    @Test
    fun aDefaultGameLoadsAndPlays() {
        launch()
        // Starting the defaults in reverse order leaves the first default game running last.
        GameStore.getDefaultGames().reversed().forEach { activity.startGame(it) }
        drag("n4", "o0", "n2", "o1", "n3", "o2", "n0")
        assertEquals(listOf("8", "+", "6", "-", "4", "+", "1"), savedGame().responses.single().list)
    }

    @Test
    fun hintShowsNextHintAndCountsDownThenLocks() {
        launch()
        click(R.id.hints)
        assertEquals("24", text(R.id.txHintCount))
        // The hint is read back after pause, as the extras are.
        controller.pause()
        assertEquals("1", savedGame().hints.single().text)
        assertEquals(Point(0, 0), savedGame().hints.single().location)

        // With REWARDSHINT_FEATURE at zero, the hint button opens the locked dialog instead of
        // giving a hint, so the count stays at one.
        GameStore.setIntPref(app, "REWARDSHINT_FEATURE", 0)
        click(R.id.hints)
        assertTrue(dialogMessage().startsWith("HINT"))
        assertEquals(1, savedGame().hints.size)
    }

    @Test
    fun nextAsksThenStartsANewGameAndLocksWhenNoneLeft() {
        GameStore.setIntPref(app, "LEVEL", 1)
        launch()
        // Next on an unfinished game asks first, and the positive button then starts a new game.
        click(R.id.next)
        assertEquals(app.getString(R.string.LevelIncomplete), dialogMessage())
        press(AlertDialog.BUTTON_POSITIVE)
        // Level 1 has no stored games yet, so the game comes from level 0's list, which shrinks.
        assertEquals("9", savedGame().target)
        assertEquals(1, storedGames(0).size)

        // With no REWARDSNEW uses left, next opens the locked NEW GAME dialog instead.
        GameStore.setIntPref(app, "REWARDSNEW", 0)
        click(R.id.next)
        assertTrue(dialogMessage().startsWith("NEW GAME"))
        press(AlertDialog.BUTTON_NEUTRAL)
        assertEquals("9", savedGame().target)
    }

    /**
     * A frozen generation is a busy loop on the main thread that no interrupt ends (Robolectric's
     * own timeout only interrupts), so after a minute the thread is stopped and the test fails
     * with ThreadDeath; where the JVM no longer stops threads, the test JVM ends with an error.
     */
    @Test
    fun newGamesAtTheFirstLevelAlwaysComeBack() {
        val main = Thread.currentThread()
        // Timer(true) runs on a daemon thread, so it never keeps the JVM alive; the finally block
        // cancels it once the games are done.
        val timer = Timer(true)
        @Suppress("DEPRECATION")
        timer.schedule(60000) { runCatching { main.stop() }.onFailure { Runtime.getRuntime().halt(1) } }
        try {
            playTwentyNewGamesAtTheFirstLevel()
        } finally {
            timer.cancel()
        }
    }

    private fun playTwentyNewGamesAtTheFirstLevel() {
        launch()
        // Visits settings as a player would: the game activity is stopped, SettingsActivity is
        // built from the intent the game started and run from setup to destroy, and the game is
        // restarted. LEVEL must then read 0.
        click(R.id.settings)
        controller.pause().stop()
        Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(activity).nextStartedActivity).setup().pause().stop().destroy()
        controller.restart().resume()
        assertEquals(0, GameStore.getIntPref(app, "LEVEL", -1))
        // Twenty new games in a row, each with a target of at least 7 and at least one solution.
        repeat(20) {
            click(R.id.next)
            press(AlertDialog.BUTTON_POSITIVE)
            assertTrue(savedGame().target.toInt() >= 7)
            assertTrue(savedGame().solutions.isNotEmpty())
        }
    }

    @Test
    fun lockDialogsGrantUsesForARewardedAd() {
        launch()
        // The coin button opens the locked CALCULATE dialog; its negative button grants five uses
        // for a rewarded ad and shows a toast.
        click(R.id.eqCoin)
        assertTrue(dialogMessage().startsWith("CALCULATE"))
        press(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(5, GameStore.getIntPref(app, "REWARDSCALCULATE", 0))
        assertEquals(String.format(app.getString(R.string.rewarded_FEATURE), 5, "Calculate"), ShadowToast.getTextOfLatestToast())

        // The hint and next locks grant five uses in the same way once their counts are zero.
        GameStore.setIntPref(app, "REWARDSHINT_FEATURE", 0)
        click(R.id.hints)
        press(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(5, GameStore.getIntPref(app, "REWARDSHINT_FEATURE", 0))

        GameStore.setIntPref(app, "REWARDSNEW", 0)
        click(R.id.next)
        press(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(5, GameStore.getIntPref(app, "REWARDSNEW", 0))
    }

    @Test
    fun extraShowsExtraEquationsAndLongPressShowsStoredGames() {
        // Level 2's count is preset to 3 so that it shows in the long-press toast.
        GameStore.setIntPref(app, "GAMES_COUNT_LEVEL_2", 3)
        launch()
        click(R.id.help_btn)
        // With no extra equations found yet, the result row shows no_solution.
        assertEquals(app.getString(R.string.no_solution), text(R.id.result))

        activity.findViewById<View>(R.id.help_btn).performLongClick()
        // One line for each level from 1 to 5, showing that level's GAMES_COUNT_LEVEL value.
        assertEquals("L1:0\nL2:3\nL3:0\nL4:0\nL5:0", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun infoShowsTheInstallSummary() {
        launch()
        val summaryContainer = activity.findViewById<LinearLayout>(R.id.summaryContainer)
        // Any touch on the summary hides it.
        summaryContainer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        assertEquals(emptyList<String>(), summary())
        click(R.id.info)
        assertEquals(listOf(app.getString(R.string.how_to_play)), summary())
    }

    @Test
    fun adsShowBannerAppOpenAndInterstitial() {
        val start = System.currentTimeMillis()
        launch()
        val adRow = activity.findViewById<LinearLayout>(R.id.ad_linear_layout)
        assertTrue(adRow.getChildAt(0) is AdView)
        AdsHelper.loadBanner(activity, adRow, "Game", null)
        // ADS_COUNT counts banner loads: one from launch plus this call.
        assertEquals(2, GameStore.getIntPref(app, "ADS_COUNT", 0))
        // The app-open ad was shown on create.
        assertTrue(GameStore.getLongPref(app, "AdsClickINTRST", 0) >= start)

        // A last show set one minute back lets the interstitial show again, which stamps a new
        // time.
        GameStore.setLongPref(app, "AdsClickINTRST", start - 60000L)
        activity.showInterstitial()
        assertTrue(GameStore.getLongPref(app, "AdsClickINTRST", 0) >= start)

        // With no ad shown before, as on a fresh install, it shows too.
        app.getSharedPreferences(GameStore.getPrefsName(), 0).edit().remove("AdsClickINTRST").commit()
        activity.showInterstitial()
        assertTrue(GameStore.getLongPref(app, "AdsClickINTRST", 0) >= start)
    }

    @Test
    fun likeDialogWhenDueLeadsToRateOrFeedback() {
        // Unlike in the last test, NOTIF_LAST is preset to now, and the dialog checks below then
        // concern the like dialog.
        GameStore.setLongPref(app, "NOTIF_LAST", System.currentTimeMillis())
        launch()
        // A first launch pushes LIKE_UPDATE into the future, so no like dialog is due yet.
        assertTrue(GameStore.getLongPref(app, "LIKE_UPDATE", 0) > System.currentTimeMillis())
        controller.pause().stop().destroy()

        // A LIKE_UPDATE two days in the past makes the like dialog due on the next launch; one
        // hour in the past, as in the next test, does not.
        GameStore.setLongPref(app, "LIKE_UPDATE", System.currentTimeMillis() - 2 * 86400000L)
        launch()
        assertEquals(app.getString(R.string.do_you_like), dialogMessage())
        // Answering yes leads on to the rate dialog.
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(app.getString(R.string.rate_game), shadowOf(dialog()).title)
    }

    @Test
    fun noLikeDialogBeforeItIsDue() {
        GameStore.setLongPref(app, "NOTIF_LAST", System.currentTimeMillis())
        GameStore.setLongPref(app, "LIKE_UPDATE", System.currentTimeMillis() - 3600000L)
        launch()
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun resumeAsksForNotificationPermission() {
        launch()
        assertEquals(app.getString(R.string.notification_title), shadowOf(dialog()).title)
        press(AlertDialog.BUTTON_POSITIVE)
        // The positive button requests POST_NOTIFICATIONS and no other permission.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
    }
}
