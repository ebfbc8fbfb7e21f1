package support;

import support.runtime.functions.Initializer;

public final class LazyKt extends LazyFacade {
    public static <T> Lazy<T> lazy(Initializer<? extends T> initializer) {
        // Returns the synchronized form, which locks on the lazy instance itself on first access.
        return LazyUnsafeKt.newLazy(initializer);
    }
}
