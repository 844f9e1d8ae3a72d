/*
 * Static logging gate over android.util.Log: the verbose, debug, info, warning and error helpers
 * write only while debugEnabled is true, whereas logException always logs. Both flags are private,
 * start false and nothing in this class changes them.
 */
package app.ui2;

import android.util.Log;

public abstract class DebugLog {

	private static boolean stackTraceEnabled;
	private static boolean debugEnabled;

    public static void logVerbose(final String logTag, final String message){
    	if (debugEnabled)
    		Log.v (logTag, message);
    }
    
    public static void logError(final String logTag, final String message){
    	if (debugEnabled)
    		Log.e (logTag, message);
    }

    public static void logDebug(final String logTag, final String message){
    	if (debugEnabled) 
    		Log.d (logTag, message);

    }
    
    /**
     * Always logs the error with its throwable regardless of debugEnabled; the extra
     * printStackTrace to standard error only runs when stackTraceEnabled is true.
     */
    public static void logException(final String logTag, final String message, final Throwable ex){
    	Log.e (logTag, message, ex );
      	if (stackTraceEnabled) 
      		ex.printStackTrace ();
    }

    public static void logWarning(final String logTag, final String message) {
    	if (debugEnabled)
            Log.w (logTag, message);
    }
    
    public static void logInfo(final String logTag, final String message) {
    	if (debugEnabled)
            Log.i (logTag, message);
    }

}
