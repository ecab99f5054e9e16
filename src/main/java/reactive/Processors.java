/*
 * Container for the ProcessorBase marker interface, which adds nothing to rx Action.
 */
package reactive;

import rx.functions.Action;

public abstract class Processors {

    public interface ProcessorBase extends Action {
    }
}
