/*
 * Detects once, when the class initializes, whether Android's platform classes can be loaded, and
 * caches the answer that isAndroid returns.
 */
package app.dispatch;

import core.Failures;
import core.Outcome;

public final class AndroidEnvironment {
    private static final boolean IS_ANDROID;

    static {
        Object obj;
        // The platform is Android when its Build class can be loaded.
        try {
            Outcome.Companion companion = Outcome.Companion;
            obj = Outcome.of(Class.forName("android.os.Build"));
        } catch (Throwable error) {
            Outcome.Companion companion = Outcome.Companion;
            // Catching every Throwable keeps the static initializer from failing, so a lookup
            // error simply becomes a failed outcome and means "not Android".
            obj = Outcome.of(Failures.create(error));
        }
        IS_ANDROID = Outcome.isSuccess(obj);
    }

    public static final boolean isAndroid() {
        return IS_ANDROID;
    }
}
