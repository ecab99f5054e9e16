package ad;

/**
 * Only messages and exceptions reach ErrorLogger; events and warnings are dropped.
 */
public final class LogDelegate {
    public void log(String msg) {
        ErrorLogger.logMessage(msg);
    }
    
    public void logEvent(String s1, String s2) {
    }
    
    public void logException(Throwable t) {
        ErrorLogger.logException(t);
    }
    
    public void logWarning(String s1, String s2) {
    }
}
