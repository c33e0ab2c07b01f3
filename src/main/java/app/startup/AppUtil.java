/*
 * Finds the current process's name by matching Process.myPid against ActivityManager's list of
 * running app processes.
 */
package app.startup;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

public final class AppUtil {

    /**
     * Name of the process this code runs in, looked up by pid; "" when the system does not list it.
     */
    public static String getProcessName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Either the service or the list may be null. Both cases, and a list with no matching pid,
        // fall through to the empty string.
        if (am != null && am.getRunningAppProcesses() != null) {
            int pid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return "";
    }
}
