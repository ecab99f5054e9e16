package app.tasks;

import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.DebugProbesKt;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import kotlinx.coroutines.CancellableContinuationImpl;

import com.google.android.gms.tasks.Task;

import java.util.concurrent.CancellationException;

import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnCompleteListener;

import kotlin.ResultKt;
import kotlin.Unit;

import kotlin.coroutines.Continuation;

public abstract class TasksKt {
    public static final Object await(Task task, Continuation continuation) {
        return awaitInternal(task, null, continuation);
    }

    private static final Object awaitInternal(final Task task, final CancellationTokenSource canceller, Continuation continuation) {
        try {
            // When isComplete() holds, the outcome is read at once and returned or thrown, with no
            // continuation or listener created.
            if (task.isComplete()) {
                Exception exception = task.getException();
                if (exception != null) {
                    // getException() wins over isCanceled(). A checked exception passes through the
                    // catch below and is rethrown unwrapped.
                    throw exception;
                }
                if (task.isCanceled()) {
                    throw new CancellationException("Task " + task + " was cancelled normally.");
                } else {
                    return task.getResult();
                }
            }

            Continuation c = IntrinsicsKt.intercepted(continuation);
            final CancellableContinuationImpl cont = new CancellableContinuationImpl(c, 1);
            cont.initCancellability();
            task.addOnCompleteListener(DirectExecutor.INSTANCE, new OnCompleteListener() {
                @Override
                public final void onComplete(Task completedTask) {
                    Exception exception = completedTask.getException();

                    // Same order as the fast path. A failure resumes with its exception even if
                    // isCanceled() holds. Without an exception, it cancels cont without a cause.
                    if (exception == null) {
                        if (completedTask.isCanceled()) {
                            cont.cancel(null);
                            return;
                        }
                        cont.resumeWith(completedTask.getResult());
                        return;
                    }

                    cont.resumeWith(ResultKt.createFailure(exception));
                }
            });

            // await always passes null here, so cancelling its coroutine never reaches the task.
            // Only callers that supply a canceller get canceller.cancel() on cancellation.
            if (canceller != null) {
                class CancelHandler  extends Lambda implements Function1 {
                    CancelHandler() {
                        super(1);
                    }

                    @Override
                    public Object invoke(Object obj) {
                        onCancel((Throwable) obj);
                        return Unit.INSTANCE;
                    }

                    public void onCancel(Throwable th) {
                        canceller.cancel();
                    }
                }

                cont.invokeOnCancellation(new CancelHandler());
            }
            Object result = cont.getResult();
            // When result is COROUTINE_SUSPENDED, the suspension is reported to the debug probe before
            // that marker is returned.
            if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                DebugProbesKt.probeCoroutineSuspended(continuation);
            }
            return result;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
