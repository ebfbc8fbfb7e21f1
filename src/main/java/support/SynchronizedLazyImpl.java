/*
 * Holds a value that is computed on the first getValue call and then cached. The value field
 * starts as the UNINITIALIZED_VALUE sentinel, and that sentinel is what marks the holder as not
 * yet computed. Computation happens under the lock, which is the lock object supplied at
 * construction or else the holder itself. Once the value is set, the initializer reference is
 * dropped.
 */
package support;

import java.io.Serializable;

import kotlin.Lazy;
import kotlin.UNINITIALIZED_VALUE;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

final class SynchronizedLazyImpl<T> implements Lazy<T>, Serializable {
    private Function0<? extends T> initializer;
    private volatile Object value;
    private final Object lock;

    public SynchronizedLazyImpl(Function0<? extends T> initializer, Object lock) {
        Intrinsics.checkParameterIsNotNull(initializer, "initializer");
        this.initializer = initializer;
        this.value = UNINITIALIZED_VALUE.INSTANCE;
        Object resolvedLock;
        if (lock != null) {
            resolvedLock = lock;
        } else {
            resolvedLock = this;
        }

        this.lock = resolvedLock;
    }

    // Default-argument form: bit 2 of the mask means no lock was passed.
    public SynchronizedLazyImpl(Function0 initializer, Object lock, int mask, DefaultConstructorMarker marker) {
        this(initializer, (mask & 2) != 0 ? null : lock);
    }

    public boolean isInitialized() {
        return this.value != UNINITIALIZED_VALUE.INSTANCE;
    }

    /**
     * Reads the volatile field once without locking. Only callers that see the sentinel take the
     * lock.
     */
    public T getValue() {
        Object current = this.value;
        if (current != UNINITIALIZED_VALUE.INSTANCE) {
            return (T) current;
        } else {

            synchronized (this.lock) {
                Object result = this.value;
                // Checks again under the lock, so two threads that both saw the sentinel run the
                // initializer only once. If invoke throws, value stays the sentinel and the
                // initializer is kept, so a later call tries again.
                if (result == UNINITIALIZED_VALUE.INSTANCE) {
                    Function0 pending = this.initializer;
                    Intrinsics.checkNotNull(pending);
                    result = pending.invoke();
                    this.value = result;
                    // Clearing the initializer releases whatever it captured once the value is
                    // stored.
                    this.initializer = null;
                }

                return (T) result;
            }
        }
    }

    /**
     * Reports the state without forcing the value to be computed.
     */
    public String toString() {
        return this.isInitialized() ? String.valueOf(this.getValue()) : "Lazy value not initialized yet.";
    }
}
