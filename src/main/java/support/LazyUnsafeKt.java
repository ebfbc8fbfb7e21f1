/*
 * Creates a synchronized lazy holder for an initializer and rejects a null initializer before
 * anything is built.
 */
package support;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

class LazyUnsafeKt {
	public static <T> Lazy<T> newLazy(Function0<? extends T> initializer) {
		Intrinsics.checkParameterIsNotNull(initializer, "initializer");
		// Mask 2 tells the default-argument constructor that no lock was given, so the holder
		// locks on itself.
		return new SynchronizedLazyImpl(initializer, null, 2, null);
	}
}
