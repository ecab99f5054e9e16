package ad;

/**
 * Only messages and exceptions reach ErrorReporter; events and warnings are dropped.
 */
public final class LogDelegate {
    public void log(String msg) {
        ErrorReporter.logMessage(msg);
    }
    
    public void logEvent(String s1, String s2) {
    }
    
    public void logException(Throwable t) {
        ErrorReporter.logException(t);
    }
    
    public void logWarning(String s1, String s2) {
    }
}
