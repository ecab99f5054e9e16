package app.tasks;

import intrinsics.IntrinsicsKt;
import probes.CoroutineDebug;

import functions.Function1;
import lambdas.Lambda;

import coroutines.CancellableContinuation;
import coroutines.CancellableContinuationImpl;

import com.google.android.gms.tasks.Task;

import java.util.concurrent.CancellationException;

import listeners.Canceller;
import listeners.OnCompleteListener;

import base.Result;
import base.ResultKt;
import base.Unit;

import continuations.Continuation;

public abstract class TasksKt {
    public static final Object await(Task task, Continuation continuation) {
        return awaitInternal(task, null, continuation);
    }

    private static final Object awaitInternal(final Task task, final Canceller canceller, Continuation continuation) {
        try {
            // When n() holds, the outcome is read at once and returned or thrown, with no
            // continuation or listener created.
            if (task.n()) {
                Exception task2 = task.j();
                if (task2 != null) {
                    // The exception from j() wins over m(). A checked exception passes through the
                    // catch below and is rethrown unwrapped.
                    throw task2;
                }
                if (task.m()) {
                    throw new CancellationException("Task " + task + " was cancelled normally.");
                } else {
                    return task.k();
                }
            }

            Continuation c = IntrinsicsKt.intercepted(continuation);
            final CancellableContinuationImpl cont = new CancellableContinuationImpl(c, 1);
            cont.B();
            task.b(DirectExecutor.INSTANCE, new OnCompleteListener() {
                @Override
                public final void onComplete(Task task2) {
                    Exception task3 = task2.j();

                    // Same order as the fast path. A failure resumes with its exception even if
                    // m() also holds. Only with no exception does m() cancel cont without a cause.
                    if (task3 == null) {
                        if (task2.m()) {
                            CancellableContinuation.DefaultImpls.cancel$default(cont, null, 1, null);
                            return;
                        }
                        Continuation continuation = cont;
                        Result.Companion companion = Result.Companion;
                        continuation.resumeWith(Result.a(task2.k()));
                        return;
                    }

                    Continuation continuation2 = cont;
                    Result.Companion companion2 = Result.Companion;
                    continuation2.resumeWith(Result.a(ResultKt.createFailure(task3)));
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
            Object x = cont.x();
            // When x is the marker from c(), the suspension is reported to the debug probe before
            // that marker is returned.
            if (x == IntrinsicsKt.c()) {
                CoroutineDebug.probeCoroutineSuspended(continuation);
            }
            return x;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
