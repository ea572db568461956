/*
 * Binder that holds the given instance only through a weak reference.
 */
package app.backup.notification;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class WeakRefBinder <S> extends Binder {
    private WeakReference<S> ref;

    public WeakRefBinder(S instance) {
        ref = new WeakReference<>(instance);
    }

}
