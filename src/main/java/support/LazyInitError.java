/*
 * An Error with a required message; a null message is rejected after the superclass constructor
 * has run.
 */
package support;

import kotlin.jvm.internal.Intrinsics;

public final class LazyInitError extends Error {
    public LazyInitError(String message) {
        super(message);
        Intrinsics.checkParameterIsNotNull(message, "message");
    }
}
