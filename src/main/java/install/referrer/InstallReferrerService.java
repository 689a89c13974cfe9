/*
 * Binder interface with one call that takes and returns a Bundle. Stub.asInterface returns null
 * for a null binder and returns the local object when it implements this interface. Otherwise it
 * wraps the binder in a Proxy. Proxy writes the request Bundle into a parcel, transacts, reads a
 * typed Bundle from the reply and recycles the reply.
 */
package install.referrer;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import binder.BinderProxy;
import binder.BinderStub;
import binder.ParcelUtil;

public interface InstallReferrerService extends IInterface {
    Bundle getInstallReferrer(Bundle bundle) throws RemoteException;

    abstract class Stub extends BinderStub implements InstallReferrerService {
        public static InstallReferrerService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            // Uses the same descriptor string that Proxy passes to BinderProxy.
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
            if (queryLocalInterface instanceof InstallReferrerService) {
                return (InstallReferrerService) queryLocalInterface;
            }
            return new Proxy(iBinder);
        }

        public static class Proxy extends BinderProxy implements InstallReferrerService {
            Proxy(IBinder iBinder) {
                super(iBinder, "com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
            }

            @Override
            public final Bundle getInstallReferrer(Bundle bundle) throws RemoteException {
                Parcel data = obtainParcel();
                ParcelUtil.writeBundle(data, bundle);
                Parcel reply = transactAndReadReply(data);
                Bundle result = ParcelUtil.readTyped(reply, Bundle.CREATOR);
                reply.recycle();
                return result;
            }
        }
    }
}
