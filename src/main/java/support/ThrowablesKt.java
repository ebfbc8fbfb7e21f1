package support;

import java.lang.reflect.InvocationTargetException;

import support.platform.Platforms;
import support.runtime.internal.Intrinsics;

class ThrowablesKt {
    public static final void addSuppressedSafely(Throwable throwable, Throwable exception) throws IllegalAccessException, InvocationTargetException {
        Intrinsics.checkParameterIsNotNull(throwable, "$this$addSuppressed");
        Intrinsics.checkParameterIsNotNull(exception, "exception");
        // Throwable.addSuppressed throws IllegalArgumentException when given the throwable itself,
        // so self-suppression is skipped.
        if (throwable != exception) {
            Platforms.IMPLEMENTATION.addSuppressed(throwable, exception);
        }

    }
}
