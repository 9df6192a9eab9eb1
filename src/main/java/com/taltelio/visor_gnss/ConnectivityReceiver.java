package com.taltelio.visor_gnss;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * CLASE QUE COMPRUEBA SI EL DISPOSITIVO TIENE CONEXIÓN A INTERNET.
 */

public class ConnectivityReceiver {

    /**
     * Contexto de la aplicación; MainActivity lo asigna al arrancar.
     */
    static Context context;

    public static boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
