package adrt;

import android.content.Context;

/**
 * Stand-in for the debug bridge of the IDE the app was written in, which sends the app's log to
 * that IDE. The IDE is not on these machines, so there is nothing to send the log to: the call
 * does nothing and the app runs on.
 */
public class ADRTLogCatReader {
    public static void onContext(Context context, String debuggerPackageName) {
    }
}
