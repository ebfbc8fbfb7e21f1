/*
 * Gives the package its current version through current(), which always returns 1.0.0.
 */
package support;

final class VersionsKt {
    static Version current() {
        return new Version(1, 0, 0);
    }
}
