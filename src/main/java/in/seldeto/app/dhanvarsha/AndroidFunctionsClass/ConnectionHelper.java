/*
 * Reports online only when an active network exists and says it is connected; with no active
 * network the getter returns null, which counts as offline.
 */
package in.seldeto.app.dhanvarsha.AndroidFunctionsClass;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionHelper {

    public static boolean checkInternetConenction(ConnectivityManager connectivityManager) {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
