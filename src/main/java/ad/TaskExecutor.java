package ad;

/**
 * Runs the SDK's queued requests; RetryExecutor is the one implementation.
 */
public interface TaskExecutor {
}
