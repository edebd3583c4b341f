// Stand-in for the phone maker's SDK interface of its system service "spccsystemservice"
// (AIDL-style), holding only the calls the app makes. Local binders only: no remote proxy.
package spcc.system.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISpccSystemService extends IInterface {

    void registerClient(IBinder client, String packageName) throws RemoteException;

    void installApplication(String path) throws RemoteException;

    String getImei(int slotId) throws RemoteException;

    public static abstract class Stub extends Binder implements ISpccSystemService {
        public static final String DESCRIPTOR = "spcc.system.service.aidl.ISpccSystemService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISpccSystemService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ISpccSystemService) {
                return (ISpccSystemService) local;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
