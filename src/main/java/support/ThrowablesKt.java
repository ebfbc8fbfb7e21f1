/*
 * Adds exception to throwable's suppressed list through Kotlin's platform implementation. The case
 * where both arguments are the same object is skipped, because Throwable.addSuppressed throws
 * IllegalArgumentException for self-suppression.
 */
package support;

import java.lang.reflect.InvocationTargetException;

import kotlin.internal.PlatformImplementationsKt;
import kotlin.jvm.internal.Intrinsics;

class ThrowablesKt {
    public static final void addSuppressedSafely(Throwable throwable, Throwable exception) throws IllegalAccessException, InvocationTargetException {
        Intrinsics.checkParameterIsNotNull(throwable, "$this$addSuppressed");
        Intrinsics.checkParameterIsNotNull(exception, "exception");
        if (throwable != exception) {
            PlatformImplementationsKt.IMPLEMENTATIONS.addSuppressed(throwable, exception);
        }

    }
}
