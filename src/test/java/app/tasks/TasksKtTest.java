/*
 * Runs the coroutine extension TasksKt.await from Java and checks its three outcomes. A pending
 * task's later result resumes the caller, a failed task rethrows its own exception, and a
 * cancelled task ends as CancellationException. Tasks are completed from another thread after a
 * delay, so await finds them still pending.
 */
package app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Play services' task executors need a main looper, so this runs under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class TasksKtTest {
    private static Object await(Task task) throws Exception {
        // runBlocking holds this thread until await returns; the continuation is passed through
        // because Java must supply it when calling a suspend function.
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> TasksKt.await(task, continuation));
    }

    /** Runs the action a little later, once the coroutine has suspended on the task. */
    private static void later(Runnable action) {
        new Thread(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
            action.run();
        }).start();
    }

    @Test
    public void resumesWithResultWhenPendingTaskCompletes() throws Exception {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        later(() -> source.setResult("done"));
        assertEquals("done", await(source.getTask()));
    }

    @Test
    public void throwsTheExceptionOfAFailedTask() throws Exception {
        IOException failure = new IOException("offline");
        try {
            await(Tasks.forException(failure));
            fail();
        } catch (IOException e) {
            assertSame(failure, e);
        }
    }

    @Test(expected = CancellationException.class)
    public void cancelledTaskCancelsTheCoroutine() throws Exception {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        // The continuation turns the source's success into a cancelled task, so the awaited task
        // stays pending until later fires and then ends cancelled.
        Task<String> task = source.getTask().continueWithTask(Runnable::run, t -> Tasks.forCanceled());
        later(() -> source.setResult("done"));
        await(task);
    }
}
