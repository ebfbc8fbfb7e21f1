package support.runtime.functions;

public interface Initializer<R> {
    R invoke();
}
