package support;

public interface Lazy<T> {
    T getValue();

    boolean isInitialized();
}
