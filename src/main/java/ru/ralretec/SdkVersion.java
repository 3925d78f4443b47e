package ru.ralretec;

/**
 * Holds the platform API level, or null.
 */
public abstract class SdkVersion {
    public static final Integer SDK_INT;

    // Read through reflection so this also works off Android; null when unavailable or not positive.
    static {
        Integer fallback = null;
        Integer version;
        try {
            Object value = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
            if (value instanceof Integer) {
                version = (Integer) value;
            } else {
                version = null;
            }
        } catch (Throwable e) {
            version = null;
        }
        // A value that is zero or negative is treated as absent, the same as a failed lookup.
        SDK_INT = version != null && version.intValue() > 0 ? version : fallback;
    }
}
