/*
 * Builds the placeholder dispatcher used when no real main dispatcher can be made. Diagnostics are
 * on, so createDispatcherException returns a MissingMainDispatcher that holds the cause and
 * message. tryCreateDispatcher turns a factory's failure into such a placeholder, passing along
 * the factory's hint.
 */
package app.dispatch;

import coroutine.MainDispatcher;

import core.UnreachableException;

import java.util.List;

import kotlinx.coroutines.internal.MainDispatcherFactory;

public final class MainDispatcherSupport {
    private static final boolean DIAGNOSTICS_ENABLED = true;

    static final MissingMainDispatcher createDispatcherException(Throwable cause, String message) {
        try {
            if (DIAGNOSTICS_ENABLED) {
                return new MissingMainDispatcher(cause, message);
            }
            if (cause != null) {
                throw cause;
            }
            missingMainDispatcher();
            throw new UnreachableException();
        } catch (Throwable error) {
            throw rethrowUnchecked(error);
        }
    }

    public static final Void missingMainDispatcher() {
        // Always throws; the Void return type only lets callers use it where an expression is
        // expected.
        throw new IllegalStateException("Module with the Main dispatcher is missing. Add dependency providing the Main dispatcher, e.g. 'kotlinx-coroutines-android' and ensure it has the same version as 'kotlinx-coroutines-core'");
    }

    public static final MainDispatcher tryCreateDispatcher(MainDispatcherFactory mainDispatcherFactory, List<? extends MainDispatcherFactory> list) {
        try {
            return mainDispatcherFactory.createDispatcher(list);
        } catch (Throwable error) {
            // The factory's hintOnError becomes the message, so the placeholder can explain what
            // the failing factory needs.
            return createDispatcherException(error, mainDispatcherFactory.hintOnError());
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable, checked or not, propagates as
        // is; the RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
