package support.runtime.internal;

/** Marks the synthetic constructor that takes a default-arguments mask; only null is passed. */
public final class DefaultConstructorMarker {
    private DefaultConstructorMarker() {
    }
}
