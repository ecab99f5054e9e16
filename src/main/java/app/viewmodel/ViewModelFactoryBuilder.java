/*
 * Collects initializers in registration order, each pairing the Java class of a Kotlin KClass with
 * its function. build copies them into a new array, so initializers added afterwards do not reach
 * factories already built.
 */
package app.viewmodel;

import androidx.annotation.NonNull;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.JvmClassMappingKt;
import kotlin.reflect.KClass;

import androidx.lifecycle.ViewModelProvider;

import java.util.ArrayList;
import java.util.List;

public final class ViewModelFactoryBuilder {

    private final List<ViewModelInitializer> initializers = new ArrayList();

    /**
     * InitializerをModelの型ごとに登録する。
     * @param clazz Modelの型
     * @param initializer ModelViewのInitializer
     */
    public final void addInitializer(@NonNull KClass clazz, @NonNull Function1 initializer) {
        Intrinsics.checkNotNullParameter(clazz, "clazz");
        Intrinsics.checkNotNullParameter(initializer, "initializer");
        // Duplicates for one class are kept; the factory then uses the last one registered.
        initializers.add(new ViewModelInitializer(JvmClassMappingKt.getJavaClass(clazz), initializer));
    }

    /**
     * ViewModelFactoryを生成して返す。
     */
    @NonNull
    public final ViewModelProvider.Factory build() {
        return new ViewModelFactory(initializers.toArray(new ViewModelInitializer[0]));
    }
}
