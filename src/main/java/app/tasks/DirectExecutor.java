/*
 * An Executor for callers that need synchronous execution: the command finishes before execute
 * returns, and its exceptions reach the caller.
 */
package app.tasks;

import java.util.concurrent.Executor;

/**
 * Runs each command at once on the calling thread.
 */
final class DirectExecutor implements Executor {
    public static final DirectExecutor INSTANCE = new DirectExecutor();

    private DirectExecutor() {
    }

    @Override
    public void execute(Runnable command) {
        command.run();
    }
}
