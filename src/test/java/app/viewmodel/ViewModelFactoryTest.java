/*
 * Checks the view model factories in three ways. A ViewModelFactoryBuilder turns initializers
 * keyed by Kotlin class into a factory that ViewModelProvider uses. A ViewModelFactory given two
 * initializers for one class uses the last one and passes it the creation extras. A class with no
 * initializer is rejected.
 */
package app.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import kotlin.jvm.JvmClassMappingKt;
import org.junit.Test;

public class ViewModelFactoryTest {
    public static class Model extends ViewModel {
        /**
         * Holds whatever the initializer read from the extras, so a test can tell which
         * initializer ran.
         */
        final Object extra;

        Model(Object extra) {
            this.extra = extra;
        }
    }

    @Test
    public void providerGetsTheViewModelThatTheInitializerGives() {
        Model model = new Model(null);
        ViewModelFactoryBuilder builder = new ViewModelFactoryBuilder();
        // The builder is keyed by a Kotlin KClass, so the Java class is converted first.
        builder.addInitializer(JvmClassMappingKt.getKotlinClass(Model.class), extras -> model);
        assertSame(model, new ViewModelProvider(new ViewModelStore(), builder.build()).get(Model.class));
    }

    @Test
    public void lastMatchingInitializerGetsTheExtras() {
        ViewModelExtras.ExtrasKey key = new ViewModelExtras.ExtrasKey() { };
        MutableViewModelExtras extras = new MutableViewModelExtras();
        extras.set(key, "value");
        ViewModelFactory factory = new ViewModelFactory(
                new ViewModelInitializer(Model.class, e -> new Model(null)),
                new ViewModelInitializer(Model.class, e -> new Model(((ViewModelExtras) e).get(key))));
        assertEquals("value", factory.create(Model.class, extras).extra);
    }

    @Test(expected = IllegalArgumentException.class)
    public void classWithoutInitializerIsRejected() {
        new ViewModelFactory().create(Model.class);
    }
}
