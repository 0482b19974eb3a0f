/*
 * Checks that AppAnalytics.logContentEvent ends up as one stored Firebase Analytics message by
 * counting rows in the measurement service's local database before and after the call. Firebase
 * writes in the background, so counts are read only after the main looper has run its queued work
 * and the count has stopped changing.
 */
package app.ads

import android.Manifest
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.os.Looper
import com.google.firebase.FirebaseApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Firebase Analytics keeps one instance a process, made with the first context. The native
 * graphics mode gives this class a sandbox of its own, so that context is this test's app.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AnalyticsTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun clearFirebase() = FirebaseApp.clearInstancesForTest()

    /** Messages that Firebase Analytics keeps for its measurement service, or -1 while its table isn't there yet. */
    private fun storedEvents(): Int {
        // Runs queued main-thread work first so that pending writes can reach the database.
        shadowOf(Looper.getMainLooper()).idle()
        val file = app.getDatabasePath("google_app_measurement_local.db")
        if (!file.exists()) return -1
        return try {
            SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
                db.rawQuery("select count(*) from messages", null).use { it.moveToFirst(); it.getInt(0) }
            }
        } catch (e: SQLiteException) {
            -1
        }
    }

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000L
        // Polls every 200 ms for up to 10 s and returns quietly on timeout, so the assertion that
        // follows is what fails.
        while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(200)
    }

    /** The stored messages once their count has stayed the same for a second. */
    private fun settledEvents(): Int {
        // Starts at -2, which no read returns, so the first read can never count as settled.
        var last = -2
        // Each unequal read sleeps 800 ms on top of waitFor's 200 ms, which gives the one-second
        // gap between the compared reads.
        waitFor { val now = storedEvents(); (now >= 0 && now == last).also { last = now; if (!it) Thread.sleep(800) } }
        return last
    }

    @Test
    fun contentEventsGoToFirebaseAnalytics() {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        AppAnalytics.getOrCreateAnalytics(app)
        val before = settledEvents()
        AppAnalytics.logContentEvent(app, "category", "x".repeat(60), "name", "type")
        // Waits for the count to rise first, so settledEvents cannot settle on the old count
        // before the write lands.
        waitFor { storedEvents() > before }
        assertEquals(before + 1, settledEvents())
    }

}
