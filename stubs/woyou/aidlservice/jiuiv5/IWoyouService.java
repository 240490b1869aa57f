// Stand-in for the Sunmi printer service's IWoyouService: no Sunmi print service is spoken to here.
// A binder from this process that implements it is used as it is; any other binder gets a plain
// printer stand-in that takes the bytes, logs their count and prints nothing.
package woyou.aidlservice.jiuiv5;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.util.Log;

public interface IWoyouService extends IInterface {

    void sendRAWData(byte[] data, ICallback callback) throws RemoteException;

    void cutPaper(ICallback callback) throws RemoteException;

    void openDrawer(ICallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IWoyouService {

        private static final String DESCRIPTOR = "woyou.aidlservice.jiuiv5.IWoyouService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IWoyouService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IWoyouService) {
                return (IWoyouService) local;
            }
            return new Printer();
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Printer extends Stub {

            private static final String TAG = "IWoyouService";

            @Override
            public void sendRAWData(byte[] data, ICallback callback) {
                Log.i(TAG, "sendRAWData " + data.length + " bytes");
            }

            @Override
            public void cutPaper(ICallback callback) {
                Log.i(TAG, "cutPaper");
            }

            @Override
            public void openDrawer(ICallback callback) {
                Log.i(TAG, "openDrawer");
            }
        }
    }
}
