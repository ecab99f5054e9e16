/*
 * Creates view models by finding the requested class among the registered initializers and calling
 * the match with the extras; the single-argument create passes Empty. Matching uses class
 * equality, so an initializer for a superclass does not serve a subclass.
 */
package app.viewmodel;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import kotlin.jvm.internal.Intrinsics;

public final class ViewModelFactory implements ViewModelProvider.Factory {

    private final @NonNull ViewModelInitializer[] initializers;

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        return create(modelClass, ViewModelExtras.Empty.INSTANCE);
    }

    public <T extends ViewModel> T create(Class<T> modelClass, ViewModelExtras extras) {
        Intrinsics.checkNotNullParameter(modelClass, "modelClass");
        Intrinsics.checkNotNullParameter(extras, "extras");
        T viewModel = null;
        // The loop does not stop at a match, so with two initializers for one class both are
        // invoked and the later result is kept.
        for (final ViewModelInitializer aInitializer : initializers) {
            if (Intrinsics.areEqual(aInitializer.getModelClass(), modelClass)) {
                final Object instance = aInitializer.getInitializer().invoke(extras);
                viewModel = instance instanceof ViewModel ? (T) instance : null;
            }
        }
        if (viewModel != null) {
            return viewModel;
        } else {
            // Reached when no initializer matched, or when the last matching one returned null or
            // a non-ViewModel.
            throw new IllegalArgumentException("No initializer set for given class " + modelClass.getName());
        }

    }

    /**
     * コンストラクタ
     * @param initializers Initializerの配列
     */
    public ViewModelFactory(@NonNull ViewModelInitializer... initializers) {
        super();
        Intrinsics.checkNotNullParameter(initializers, "initializers");
        this.initializers = initializers;
    }
}
