/*
 * Classifies the active connection from ConnectivityManager's NetworkInfo.
 */
package netstate;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ss.fire.Network.NetType;

public final class NetworkUtils {

    /**
     * The active connection: WIFI, MOBILE, or NONE when nothing is connected.
     */
    public static NetType getNetType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as no connection instead of throwing.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NetType.NONE;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NetType.WIFI;
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return NetType.MOBILE;
        }
        // Any other connected transport, such as ethernet, also reports NONE, so NONE does not
        // prove the device is offline.
        return NetType.NONE;
    }
}
