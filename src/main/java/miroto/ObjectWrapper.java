/*
 * Binder interface under the Google Play services object-wrapper descriptor. Stub.asInterface
 * returns null for a null binder, the local implementation when the binder has one registered
 * under that descriptor, and otherwise a c_2 wrapping the binder.
 */
package miroto;

import android.os.IBinder;
import android.os.IInterface;

import miroto.c_2;
import com.google.android.gms.internal.common.zzb;

public interface ObjectWrapper extends IInterface {

    public static abstract class Stub extends zzb implements ObjectWrapper {
        public Stub() {
            super("com.google.android.gms.dynamic.IObjectWrapper");
        }

        public static ObjectWrapper asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface localInterface = iBinder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
            if (localInterface instanceof ObjectWrapper) {
                return (ObjectWrapper) localInterface;
            }
            return new c_2(iBinder);
        }
    }
}
