/*
 * Logs any exception at error level, with its stack trace, under the tag ErrorLogger.
 */
package unnamed;

import android.util.Log;

public class ErrorLogger {
    public static void log(Exception e) {
        Log.e("ErrorLogger", e.toString(), e);
    }
}
