/*
 * Robolectric tests of ProcessInfoProvider, which reads the processes that the shadow
 * ActivityManager is given. findSameUidProcesses must keep only processes of the app's uid, in
 * listed order, and mark as default the one named as applicationInfo.processName.
 * currentProcessInfo must return the record whose pid is this process's pid, or a bare record when
 * none is listed. InstallationId is also checked to compare by value.
 */
package session.process

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.content.Context
import android.os.Process
import com.google.firebase.FirebaseApp
import installation.InstallationId
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProcessInfoProviderTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun clearFirebase() = FirebaseApp.clearInstancesForTest()

    /**
     * The constructor takes no uid or importance, so they are set afterwards; foreground
     * importance lets a copied record be told apart from a bare one.
     */
    private fun process(name: String, pid: Int, uid: Int) = RunningAppProcessInfo(name, pid, null).also {
        it.uid = uid
        it.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }

    private fun runProcesses(vararg processes: RunningAppProcessInfo) {
        val activityManager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Replaces the list the shadow returns as the running processes.
        shadowOf(activityManager).setProcesses(processes.toList())
    }

    @Test
    fun findsTheAppsProcessesAndTheCurrentOne() {
        // On a phone the default process is named after the package.
        app.applicationInfo.processName = app.packageName
        val uid = app.applicationInfo.uid
        val name = app.packageName
        // Two processes share the app's uid and one has uid + 1, so only the first two may be
        // found.
        runProcesses(process(name, Process.myPid(), uid), process("$name:push", 4321, uid), process("other", 99, uid + 1))

        val same = ProcessInfoProvider.findSameUidProcesses(app)
        assertEquals(listOf(name, "$name:push"), same.map { it.processName })
        // Only the process named like applicationInfo.processName counts as default.
        assertEquals(listOf(true, false), same.map { it.defaultProcess })

        val current = ProcessInfoProvider.currentProcessInfo(app)
        assertEquals(Process.myPid(), current.getPid())
        assertEquals(RunningAppProcessInfo.IMPORTANCE_FOREGROUND, current.importance)
    }

    @Test
    fun anUnlistedCurrentProcessGetsABareRecord() {
        // The only listed pid is myPid + 1, so the current process is missing from the list.
        runProcesses(process("other", Process.myPid() + 1, app.applicationInfo.uid))
        val current = ProcessInfoProvider.currentProcessInfo(app)
        assertEquals(Process.myPid(), current.getPid())
        // Importance 0 and no default flag show the record was built from the pid alone.
        assertEquals(0, current.importance)
        assertFalse(current.defaultProcess)
    }

    @Test
    fun installationIdsAreValues() {
        // Equal fields, null ones included, give equal objects and hashes; one differing field
        // makes them unequal.
        assertEquals(InstallationId(null, null), InstallationId(null, null))
        assertEquals(InstallationId("f", "t").hashCode(), InstallationId("f", "t").hashCode())
        assertNotEquals(InstallationId("f", "t"), InstallationId("f", null))
    }
}
