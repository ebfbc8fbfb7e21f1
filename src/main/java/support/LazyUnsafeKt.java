package support;

import support.runtime.functions.Initializer;
import support.runtime.internal.DefaultConstructorMarker;
import support.runtime.internal.Intrinsics;

class LazyUnsafeKt {
	public static <T> Lazy<T> newLazy(Initializer<? extends T> initializer) {
		Intrinsics.checkParameterIsNotNull(initializer, "initializer");
		// Mask 2 marks the lock argument as omitted, so the lazy synchronizes on itself.
		return (Lazy) (new SynchronizedLazyImpl(initializer, (Object) null, 2, (DefaultConstructorMarker) null));
	}
}
