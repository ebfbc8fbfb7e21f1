/*
 * Public entry point that turns an initializer into a lazily computed value by handing it to
 * LazyUnsafeKt.newLazy.
 */
package support;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;

public final class LazyKt extends LazyFacade {
    public static <T> Lazy<T> lazy(Function0<? extends T> initializer) {
        return LazyUnsafeKt.newLazy(initializer);
    }
}
