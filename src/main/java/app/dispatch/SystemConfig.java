/*
 * A static facade over platform and system-property settings. Every method forwards its key,
 * default and bounds unchanged to PlatformProps or PropertyParser, which do the actual reading.
 */
package app.dispatch;

public final class SystemConfig {
    public static final int getDefaultParallelism() {
        return PlatformProps.defaultParallelism();
    }

    /**
     * The minValue and maxValue bounds are handed to PropertyParser along with the key and
     * default.
     */
    public static final int getIntProperty(String key, int defaultValue, int minValue, int maxValue) {
        return PropertyParser.intProperty(key, defaultValue, minValue, maxValue);
    }

    public static final long getLongProperty(String key, long defaultValue, long minValue, long maxValue) {
        return PropertyParser.longProperty(key, defaultValue, minValue, maxValue);
    }

    public static final String getStringProperty(String key) {
        return PlatformProps.property(key);
    }

    public static final boolean getBooleanProperty(String key, boolean defaultValue) {
        return PropertyParser.booleanProperty(key, defaultValue);
    }

    /**
     * The WithDefaults variants pass defaultsMask and marker through untouched, so their meaning
     * is settled entirely by PropertyParser.
     */
    public static int getIntPropertyWithDefaults(String key, int defaultValue, int minValue, int maxValue, int defaultsMask, Object marker) {
        return PropertyParser.intPropertyWithDefaults(key, defaultValue, minValue, maxValue, defaultsMask, marker);
    }

    public static long getLongPropertyWithDefaults(String key, long defaultValue, long minValue, long maxValue, int defaultsMask, Object marker) {
        return PropertyParser.longPropertyWithDefaults(key, defaultValue, minValue, maxValue, defaultsMask, marker);
    }
}
