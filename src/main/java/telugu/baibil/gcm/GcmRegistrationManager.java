/*
 * Obtains a cloud messaging registration id in a background task and hands it to a callback on the
 * main thread. The singleton, the messaging client, the sender id and the last id are static, and
 * the context comes from the latest getInstance call, so getInstance must run before register. The
 * sender id is read from ServerPrefs at each registration, and a new id is saved with the app's
 * version code in the preferences file named after MainActivity.
 */
package telugu.baibil.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import telugu.baibil.MainActivity;

public class GcmRegistrationManager {

    static GcmRegistrationManager instance;
    static GoogleCloudMessaging gcmInstance;
    static Context context;
    static String registrationId = null;
    static String senderId = "";


    private GcmRegistrationManager(){

    }

    public static GcmRegistrationManager getInstance(Context context){
        GcmRegistrationManager.context = context;
        if(instance == null)
            instance = new GcmRegistrationManager();

        return instance;
    }

    private void storeRegistrationId(Context context, String regid) {
        final SharedPreferences prefs = getPreferences(context);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", regid);
        editor.putInt("appVersion", appVersion);
        editor.apply();
    }

    private SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * Reads versionCode of this installed package; failing to find its own package is turned into
     * a RuntimeException.
     */
    private int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public void register(final RegistrationCallback callback){
        new AsyncTask<Void, Void, String>(){
            @Override
            protected String doInBackground(Void... params) {
                String message;
                try {
                    // The client is created once and reused by later registrations.
                    if(gcmInstance == null){
                        gcmInstance = GoogleCloudMessaging.getInstance(context);
                    }

                    senderId = ServerPrefs.getSenderId(context);
                    // register blocks on the network, which is why it runs in doInBackground; an
                    // IOException returns null, so the callback gets onError and nothing is
                    // stored.
                    registrationId = gcmInstance.register(senderId);
                    message = registrationId;
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }

                storeRegistrationId(context, registrationId);
                return message;
            }

            @Override
            protected void onPostExecute(String result){
                deliverResult(result);
            }

            protected void deliverResult(String result) {
                if(result == null)
                    callback.onError("Error happen while executing registerCGM");
                else
                    callback.onSuccess(result);
            }
        }.execute(null, null, null);
    }
}
