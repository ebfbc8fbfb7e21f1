/*
 * A three-part version whose major, minor and patch parts must each be in 0..255. The parts are
 * packed into one int, which equals, hashCode and compareTo all use. For example, 1.4.10 packs to
 * 65536 + 1024 + 10 = 66570.
 */
package support;

import kotlin.jvm.internal.Intrinsics;

public final class Version implements Comparable<Version> {
    public static final Version CURRENT = VersionsKt.current();
    private final int major;
    private final int minor;
    private final int patch;
    private final int encoded;

    public Version(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.encoded = this.encode(major, minor, patch);
    }

    public String toString() {
        return this.major + "." + this.minor + "." + this.patch;
    }

    public int hashCode() {
        return this.encoded;
    }

    /**
     * The packed values lie between 0 and 16777215, so the subtraction cannot overflow. For
     * example, 1.4.10 minus 1.3.70 gives 66570 - 66374 = 196, which is positive, so 1.4.10 ranks
     * higher.
     */
    public int compareTo(Version other) {
        Intrinsics.checkParameterIsNotNull(other, "other");
        return this.encoded - other.encoded;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else {
            Object candidate = other;
            if (candidate instanceof Version) {
                return this.encoded == ((Version) other).encoded;
            }

            return false;

        }
    }

    /**
     * A patch out of range throws from the inner branch, and a major or minor out of range falls
     * through to the throw at the end. Either way the message contains all three parts, for
     * example "1.256.0".
     */
    private final int encode(int major, int minor, int patch) {
        if (major >= 0 && 255 >= major) {
            if (minor >= 0 && 255 >= minor) {
                if (patch < 0 || 255 < patch) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Version components are out of range: ");
                    sb.append(major);
                    sb.append('.');
                    sb.append(minor);
                    sb.append('.');
                    sb.append(patch);
                    String message = sb.toString();
                    throw new IllegalArgumentException(message.toString());
                }

                return (major << 16) + (minor << 8) + patch;
            }
        }

        StringBuilder sb = new StringBuilder();
        sb.append("Version components are out of range: ");

        sb.append(major);
        sb.append('.');
        sb.append(minor);
        sb.append('.');
        sb.append(patch);
        String message = sb.toString();
        throw new IllegalArgumentException(message.toString());
    }
}
