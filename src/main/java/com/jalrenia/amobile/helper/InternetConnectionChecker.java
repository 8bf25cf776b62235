/*
 * Offers two connectivity checks through ConnectivityManager. One scans every network for a
 * connected Wi-Fi or mobile network; the other asks only whether the active network is connected.
 */
package com.jalrenia.amobile.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.pmw.tinylog.Logger;

public class InternetConnectionChecker {


    public static boolean haveNetworkConnection(Context context) {
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        try {
            NetworkInfo[] netInfo;
            netInfo = cm.getAllNetworkInfo();
            for (NetworkInfo ni : netInfo) {
                // Type names are compared case-insensitively, and networks of any other type don't
                // count even when they are connected.
                if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                    if (ni.isConnected())
                        haveConnectedWifi = true;
                if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                    if (ni.isConnected())
                        haveConnectedMobile = true;
            }
        } catch (Exception e) {
            // Any failure, including a null manager, leaves both flags false, so the method
            // reports no connection.
            Logger.error("Error checking Network Connection", e);
        }
        return haveConnectedWifi || haveConnectedMobile;
    }

    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns false instead of throwing when the service is unavailable.
        if(connectivityManager == null){
            return false;
        }
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if(activeNetworkInfo != null && activeNetworkInfo.isConnected()){
            return true;
        }else{
            return false;
        }
    }

}
