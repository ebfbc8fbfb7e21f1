/*
 * Declares an empty public class with no fields or methods.
 */
package support;

public class LazyFacade {
}
