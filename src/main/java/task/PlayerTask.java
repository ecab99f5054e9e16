/*
 * The state arrives untyped as Object; HandlerRunnable passes its source's holder.
 */
package task;

/**
 * A step run on a player's or a sample source's thread against its state.
 */
public interface PlayerTask {
    void execute(Object state);
}
