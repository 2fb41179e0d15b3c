/*
 * Holds the protocol parser and connection icon that BLEConnection's receiver updates. It forwards
 * connect, disconnect and send calls to the BLEConnection it creates with itself as the provider.
 */
package finest.finestdevice;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

public class DataProvider {
    public Protocol protocol;
    public ImageView connectImage;
    private BLEConnection mBLEConn = null;


    DataProvider(Protocol protocol, ImageView connectImage, Activity activity) {
        Log.i("COA1", "DataProvider(Protocol protocol, ImageView connectImage, Activity activity)");
        this.protocol = protocol;
        this.connectImage = connectImage;
        mBLEConn = new BLEConnection(activity, this);
    }

    public void disConnect() {
        Log.i("COA1", "DataProvider.disConnect()");
        mBLEConn.disConnect();
    }

    public void connect() {
        Log.i("COA1", "DataProvider.connect()");
        // Clears the parser's connect-start flag before each new connection attempt.
        protocol.bCheckedConnectStart = false;
        mBLEConn.connect();
    }

    public boolean isConnected() {
        if (mBLEConn == null) {
            return false;
        }
        // Brings the icon in line with the connection flag before returning that flag.
        connectImage.setVisibility(mBLEConn.isConnected ? View.VISIBLE : View.INVISIBLE);
        return mBLEConn.isConnected;
    }

    public void send(byte[] data) {
        Log.i("COA1", "DataProvider.send()");
        mBLEConn.sendData(data);
    }
}
