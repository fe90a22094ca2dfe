/*
 * Static logging facade where each public method, while enabled, sends one line to Android logcat
 * under the fixed tag "BELDERIX >>  " and a longer line to the shared LogWriter. Message text is
 * built in layers: withoutTag turns a null message into empty text, debugMsg, warnMsg or withtag
 * add the level text or the caller's tag, and the get* helpers put a level letter in front for the
 * writer. The tagged methods carry their level only through the logcat call and that letter, not
 * in the text.
 */
package belderix.log;

import android.util.Log;

public class MxLog {

    /**
     * Starts true, so logging is on by default; every public method checks it first, and while it
     * is false nothing reaches logcat or the writer.
     */
    private static boolean enabled = true ;

    /**
     * Logcat gets "[DEBUG] - msg". The writer gets "D/BELDERIX >>  [DEBUG] - msg", because its text
     * has no level of its own.
     */
    public static void d( String msg){
        if(enabled){
            Log.d("BELDERIX >>  " , debugMsg(msg));
            LogWriter.getInstance().write(getDebugMsg(msg));
        }
    }

    /**
     * Same path as d at warn level: logcat gets "[WARN] - msg", the writer gets "W/BELDERIX >>
     * [WARN] - msg".
     */
    public static void w( String msg){
        if(enabled){
            Log.w("BELDERIX >>  " , warnMsg(msg));
            LogWriter.getInstance().write(getWarnMsg(msg));
        }
    }

    /**
     * For tag "Net" and msg "up", logcat gets "Net ===> up" at verbose level and the writer gets
     * "V/BELDERIX >>  Net ===> up".
     */
    public static void verboseWithTag( String tag, String msg){
        if(enabled){
            Log.v("BELDERIX >>  " , withtag(tag, msg));
            LogWriter.getInstance().write(getVerboseMsgWithTag(tag, msg));
        }
    }

    public static void debugWithTag( String tag,String msg){
        if(enabled){
            Log.d("BELDERIX >>  " , withtag(tag, msg));
            LogWriter.getInstance().write(getDebugMsgWithTag(tag,msg));
        }
    }

    public static void warnWithTag( String tag,String msg){
        if(enabled){
            Log.w("BELDERIX >>  " , withtag(tag, msg));
            LogWriter.getInstance().write(getWarningMsgWithTag(tag, msg));
        }
    }

    public static void errorWithTag( String tag, String msg){
        if(enabled){
            Log.e("BELDERIX >>  ", withtag(tag, msg));
            LogWriter.getInstance().write(getErrorMsgWithTag(tag, msg));
        }
    }


    /**
     * The flag is static, so one call switches logging for all callers in the process.
     */
    public static void setEnabled(boolean enable){
        enabled = enable ;
    }

    /**
     * Turns a null message into empty text, so d(null) logs "[DEBUG] - " rather than "[DEBUG] -
     * null".
     */
    private static String withoutTag(String msg){
        if(msg == null)
            return "";
        else
            return msg;
    }

    private static String debugMsg (String msg){
        return "[DEBUG] - " + withoutTag(msg);
    }

    private static String warnMsg (String msg){
        return "[WARN] - " + withoutTag(msg);

    }


    /**
     * Only the writer gets this form; logcat gets debugMsg alone, because logcat shows the level
     * itself.
     */
    private static String getDebugMsg(String msg){
        return new StringBuilder()
                .append("D/BELDERIX >>  ")
                .append(debugMsg(msg))
                .toString();
    }


    private static String getWarnMsg(String msg){
        return new StringBuilder()
                .append("W/BELDERIX >>  ")
                .append(warnMsg(msg))
                .toString();
    }


    /**
     * Only msg is null-checked; a null tag is joined as the text "null" by string concatenation.
     */
    private static String withtag(String tag, String msg ){
        return tag +" ===> "+ withoutTag(msg);
    }

    private static String getVerboseMsgWithTag(String tag, String msg){
        return new StringBuilder()
                .append("V/BELDERIX >>  ")
                .append(withtag(tag, msg))
                .toString();
    }


    private static String getDebugMsgWithTag(String tag, String msg ){
        return new StringBuilder()
                .append("D/BELDERIX >>  ")
                .append(withtag(tag, msg))
                .toString();
    }

    private static String getWarningMsgWithTag(String tag, String msg ){
        return new StringBuilder()
                .append("W/BELDERIX >>  ")
                .append(withtag(tag, msg))
                .toString();
    }

    /**
     * With "Net" and "up" this gives "E/BELDERIX >>  Net ===> up". The letter prefix matches the
     * logcat level.
     */
    private static String getErrorMsgWithTag(String tag, String msg ){
        return new StringBuilder()
                .append("E/BELDERIX >>  ")
                .append(withtag(tag, msg))
                .toString();
    }




}
