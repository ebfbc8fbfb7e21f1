package support.platform;

import java.lang.reflect.InvocationTargetException;

public final class Platforms {
    public static final Implementation IMPLEMENTATION = new Implementation();

    public static final class Implementation {
        public void addSuppressed(Throwable cause, Throwable exception) throws IllegalAccessException, InvocationTargetException {
            try {
                Throwable.class.getMethod("addSuppressed", Throwable.class).invoke(cause, exception);
            } catch (NoSuchMethodException e) {
                // a runtime without suppressed exceptions keeps only the cause
            }
        }
    }
}
