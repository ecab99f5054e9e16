/*
 * Base for prioritized request tasks: each execution asks the subclass's canRun and stores the
 * answer as the completion flag, which the accessors guard with the object's lock.
 */
package ad;

public abstract class Request extends RepeatingTask {
    
    public boolean completed = false;
    
    public final RequestType type;
    public final long timestamp;
    public final int priority;
    
    public Request(RequestType type, long timestamp, int priority) {
        this.type = type;
        this.timestamp = timestamp;
        this.priority = priority;
    }
    
    @Override
    public final void execute() {
        // Each run overwrites the flag, so a later false result clears an earlier true one.
        setCompleted(canRun());
    }
    
    public abstract boolean canRun();
    
    public synchronized void setCompleted(boolean value) {
        completed = value;
    }
    
    public synchronized boolean getCompleted() {
        return completed;
    }
    
    enum RequestType {
        AdRequest,
        AdBeaconRequest,
        ErrorBeaconRequest,
        MediaUserAttributeRequest,
        VastBeaconRequest,
        SaveUserConfig
    }
    
    /**
     * Type-only form; timestamp and priority default to zero.
     */
    public Request(RequestType t) {
        this.type = t;
        this.timestamp = 0;
        this.priority = 0;
    }
}
