/*
 * Base Runnable whose final run calls execute and logs any throwable, so a failing subclass cannot
 * break the handler or timer thread that runs it.
 */
package ad;

public abstract class RepeatingTask implements Runnable {
    @Override
    public final void run(){
        try {
            this.execute();
        } catch (Throwable t){
            ErrorReporter.logException(t);
        }
    }

    public abstract void execute();
}
