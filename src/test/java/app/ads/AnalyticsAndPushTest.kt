/*
 * Checks the Firebase messaging service's log output and the duration text from
 * AppAnalytics.formatDuration. Firebase instances are cleared after each test so the next one
 * starts with none.
 */
package app.ads

import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import com.mitario.game.math.mathpuzzles.services.MyFireBaseMsgServc
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AnalyticsAndPushTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun clearFirebase() = FirebaseApp.clearInstancesForTest()

    @Test
    fun pushServiceHandlesAMessageAndANewToken() {
        // The default FirebaseApp already exists, with the project id from the app's options,
        // before the service is created.
        assertEquals("math-puzzles-placeholder", FirebaseApp.getInstance().options.projectId)
        val service = Robolectric.buildService(MyFireBaseMsgServc::class.java).create().get()
        // Drops the startup logs so only the output of the two calls below is searched.
        ShadowLog.clear()
        service.onMessageReceived(RemoteMessage.Builder("sender@fcm").addData("level", "3").build())
        service.onNewToken("token-1")
        val logs = ShadowLog.getLogsForTag("MyFirebaseMsgService").map { it.msg }
        assertTrue(logs.any { it.startsWith("Message data payload: {level=3}") })
        assertTrue(logs.contains("Refreshed token: token-1"))
    }

    @Test
    fun durationsUseStrictThresholds() {
        // 90061000 ms is one day, one hour, one minute and one second; the expected text leaves
        // the second out.
        assertEquals("1z1h1m", AppAnalytics.formatDuration(90061000L))
        // Exactly 24 hours does not move to the next unit, which needs more than its threshold.
        assertEquals("24h0m", AppAnalytics.formatDuration(24 * 3600000L))
        assertEquals("1L0m", AppAnalytics.formatDuration(30 * 24 * 3600000L + 1))
        // One millisecond short of an hour stays in minutes, and the remainder is dropped.
        assertEquals("59m", AppAnalytics.formatDuration(3599999L))
    }
}
