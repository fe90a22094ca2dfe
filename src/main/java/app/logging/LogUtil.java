/*
 * Sends debug, error, info and verbose messages, each with a tag, to one shared LoggingInterface
 * instance created for a fixed component id and version.
 */
package app.logging;

import com.philips.platform.appinfra.logging.LoggingInterface;

public class LogUtil {

    static private LoggingInterface logger;

    public static void logDebug(String tag, String logMessage) {
        logger.log(LoggingInterface.LogLevel.DEBUG, tag, logMessage);
    }

    public static void logError(String tag, String logMessage) {
        logger.log(LoggingInterface.LogLevel.ERROR, tag, logMessage);
    }

    public static void logInfo(String tag, String logMessage) {
        logger.log(LoggingInterface.LogLevel.INFO, tag, logMessage);
    }

    /**
     * Must run before any log method, since they all dereference logger and throw
     * NullPointerException while it is null; a later call replaces the shared instance.
     */
    public static void initialize(LoggingInterface loggingInterface){
        String componentID = "prg";
        String componentVersion  = "2005.0.1603259881(1d24f0b03a)";
        logger = loggingInterface.createInstanceForComponent(componentID, componentVersion);
    }

    public static void logVerbose(String tag, String logMessage) {
        logger.log(LoggingInterface.LogLevel.VERBOSE, tag, logMessage);
    }
}
