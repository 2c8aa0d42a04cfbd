/*
 * Gives access to private SharedPreferences files by name and reads a Base64-encoded base URL from
 * the url file. Decoding errors are swallowed, so the URL methods return an empty string instead
 * of throwing.
 */
package com.alrevex.enter.ui.meet;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.alrevex.enter.AngApplication;

public class Utils {
    public static String servers = "/servers.php";
    public static String admob = "/admob.php";

    public static SharedPreferences hideNotification(Context context) {
        return context.getSharedPreferences("hideNotification", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getIDs(Context context) {
        return context.getSharedPreferences("ids", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getMainUrl(Context context) {
        return context.getSharedPreferences("url", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getConfig(Context context) {
        return context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getLogo(Context context) {
        return context.getSharedPreferences("logo", Context.MODE_PRIVATE);
    }

    public static SharedPreferences appRun(Context context) {
        return context.getSharedPreferences("appRun", Context.MODE_PRIVATE);
    }

    public static String getUrl() {
        try{
            // Uses the application instance, so no Context is needed. If the key is unset, the
            // stored default goes to decodeMyBase64 unchanged.
            return decodeMyBase64(getMainUrl(AngApplication.Companion.getInstance()).getString("url", "url"));
        }catch (Exception e){}
        return "";
    }

    public static String decodeMyBase64(String txt){
        try{
            // Input that is not valid Base64 throws IllegalArgumentException, which is caught
            // below, so the method returns an empty string.
            byte[] data = Base64.decode(txt, Base64.DEFAULT);
            return new String(data, "UTF-8");
        }catch (Exception e){}
        return "";
    }
}
