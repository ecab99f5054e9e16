/*
 * Pairs a view model class with the one-argument function that the factory calls with the extras
 * to build it; both are fixed at construction, and null arguments are rejected there.
 */
package app.viewmodel;

import androidx.annotation.NonNull;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ViewModelInitializer {

    private final @NonNull Class modelClass;
    private final @NonNull Function1 initializerFn;

    @NonNull
    public final Class getModelClass() {
        return this.modelClass;
    }

    @NonNull
    public final Function1 getInitializer() {
        return this.initializerFn;
    }

    public ViewModelInitializer(@NonNull Class clazz, @NonNull Function1 initializer) {
        Intrinsics.checkNotNullParameter(clazz, "clazz");
        Intrinsics.checkNotNullParameter(initializer, "initializer");
        this.modelClass = clazz;
        this.initializerFn = initializer;
    }
}
