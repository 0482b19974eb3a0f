/*
 * Builds ProcessInfo records for Android processes. currentProcessInfo asks findSameUidProcesses
 * for the running processes under the app's uid, each marked default when its name equals the
 * package's main process name. It then picks the entry whose pid is the caller's. If no entry
 * matches, it builds a record from the OS-readable process name with importance 0 and default
 * false.
 */
package session.process

import report.SessionModels.Report.Session.Event.ProcessInfo
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process

internal object ProcessInfoProvider {
    fun createProcessInfo(processName: String, pid: Int, importance: Int): ProcessInfo {
        return buildProcessInfo(processName, pid, importance)
    }

    fun buildProcessInfo(
        processName: String,
        pid: Int = 0,
        importance: Int = 0,
        defaultProcess: Boolean = false
    ): ProcessInfo {
        return ProcessInfo.builder()
            .processName(processName)
            .pid(pid)
            .importance(importance)
            .defaultProcess(defaultProcess)
            .build()
    }

    fun findSameUidProcesses(context: Context): List<ProcessInfo> {
        val uid = context.applicationInfo.uid
        val packageProcessName = context.applicationInfo.processName
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        // A missing ActivityManager or a null process list gives an empty list, so the result is
        // empty rather than a failure.
        val runningApps = activityManager?.runningAppProcesses.orEmpty()

        return runningApps
            .filterNotNull()
            .filter { it.uid == uid }
            .map {
                ProcessInfo.builder()
                    .processName(it.processName)
                    .pid(it.pid)
                    .importance(it.importance)
                    .defaultProcess(it.processName == packageProcessName)
                    .build()
            }
    }

    fun currentProcessInfo(context: Context): ProcessInfo {
        val pid = Process.myPid()
        val sameUidProcesses = findSameUidProcesses(context)

        return sameUidProcesses.firstOrNull { it.getPid() == pid }
            ?: buildProcessInfo(readProcessName(), pid)
    }

    private fun readProcessName(): String {
        return when {
            // API 33 and up reads the name directly, 28 to 32 use Application's static getter, and
            // older versions get an empty name.
            Build.VERSION.SDK_INT >= 33 -> Process.myProcessName()
            Build.VERSION.SDK_INT >= 28 -> Application.getProcessName().orEmpty()
            else -> ""
        }
    }
}
