/*
 * Keeps the cloud messaging sender id and the registration server URL in the private
 * "tempprefname" preferences file; both getters return null until the matching setter has run, and
 * setServerUrl normalises the URL before saving it.
 */
package telugu.baibil.gcm;

import android.content.Context;
import android.content.SharedPreferences;

public class ServerPrefs
{

    public static String getSenderId(Context context)
    {
        SharedPreferences sp = context.getSharedPreferences("tempprefname", Context.MODE_PRIVATE);
        return sp.getString("tempprefname_senderId", null);
    }

    public static void setSenderId(Context context, String senderId)
    {
        SharedPreferences sp = context.getSharedPreferences("tempprefname", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("tempprefname_senderId", senderId);
        editor.apply();
    }

    public static String getServerUrl(Context context)
    {
        SharedPreferences sp = context.getSharedPreferences("tempprefname", Context.MODE_PRIVATE);
        return sp.getString("tempprefname_serverurl", null);
    }

    public static void setServerUrl(Context context, String serverUrl)
    {
        //make sure url ends with "/"
        if (!serverUrl.endsWith("\\") && !serverUrl.endsWith("/"))
            serverUrl += "/";

        //make sure it starts with protocol, default http
        if (!serverUrl.startsWith("http://") && !serverUrl.startsWith("https://"))
            serverUrl = "http://" + serverUrl;

        SharedPreferences sp = context.getSharedPreferences("tempprefname", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("tempprefname_serverurl", serverUrl);
        editor.apply();
    }
}
