/*
 * Registers the device with the app's server: register starts a RegistrationTask that, off the
 * main thread, builds a JSON object of the registration id, device name, package, OS level, locale
 * and country, posts it to the stored server URL plus "api-user/", and passes the response body to
 * the callback on the main thread. The singleton keeps the context from the most recent
 * getInstance call in a static field, and the task reads it when it runs, so getInstance must be
 * called before register.
 */
package telugu.baibil.gcm;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class DeviceRegistrar {

    private static DeviceRegistrar instance;
    private static Context appContext;


    private DeviceRegistrar() {
    }


    /**
     * Upper-cases the first letter at the start or after whitespace; non-letters there keep the
     * flag set, so "1x abc" becomes "1X Abc". Null or empty input is returned unchanged.
     */
    private static final String toTitleCase(String str) {
        String retValue = str;
        if (!TextUtils.isEmpty(str)) {
            boolean foundSpace = true;
            retValue = "";
            for (char c : str.toCharArray()) {
                if (foundSpace && Character.isLetter(c)) {
                    retValue += Character.toUpperCase(c);
                    foundSpace = false;
                } else {
                    if (Character.isWhitespace(c)) {
                        foundSpace = true;
                    }
                    retValue += c;
                }
            }
        }
        return retValue;
    }

    /**
     * Replaces the stored context on every call, even when the instance already exists.
     */
    public static DeviceRegistrar getInstance(Context context) {
        appContext = context;
        if (instance == null)
            instance = new DeviceRegistrar();
        return instance;
    }

    /**
     * A model that already begins with the manufacturer, compared case-sensitively, is title-cased
     * alone; for one manufacturer the upper-case name is prefixed and the model is left as is;
     * otherwise the title-cased manufacturer and the model are joined with a space.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String newModel;
        if (model.startsWith(manufacturer)) {
            newModel = toTitleCase(model);
        } else if (manufacturer.equalsIgnoreCase("HTC")) {
            newModel = "HTC " + model;
        } else {
            newModel = toTitleCase(manufacturer) + " " + model;
        }
        return newModel;
    }

    /**
     * Prefers the SIM's two-letter country, then the network's unless the phone is CDMA; codes are
     * lower-cased with Locale.US so locale rules don't change the letters. Any exception or a
     * missing code gives null, and JSONObject.put with a null value removes the key, so the
     * country is then left out of the JSON.
     */
    public static String getCountryCode(Context context) {
        String countryCode = null;
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null) {
                String simCountry = manager.getSimCountryIso();
                if (simCountry != null && simCountry.length() == 2) {
                    countryCode = simCountry.toLowerCase(Locale.US);
                } else if (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                    String networkCountry = manager.getNetworkCountryIso();
                    if (networkCountry != null && networkCountry.length() == 2) {
                        countryCode = networkCountry.toLowerCase(Locale.US);
                    }
                }
            }
        } catch (Exception ignored) {

        }
        return countryCode;
    }

    String defaultName = "name";
    String defaultEmail = "email@server.com";


    /**
     * Reports the OS rather than the app: the SDK level followed by the release string in
     * parentheses.
     */
    public String getAppVersion() {
        String release = Build.VERSION.RELEASE;
        int sdkVersion = Build.VERSION.SDK_INT;
        return sdkVersion + " (" + release + ")";
    }

    /**
     * Each call starts a new task; the task gets no arguments and uses the id given here.
     */
    public void register(String regId, RegistrationCallback callback) {
        new RegistrationTask(regId, callback).execute();
    }

    class RegistrationTask extends AsyncTask<String, Void, String> {

        private String regId;
        private final RegistrationCallback callback;

        public RegistrationTask(String regId, RegistrationCallback callback) {
            this.regId = regId;
            this.callback = callback;
        }

        @Override
        protected String doInBackground(String... params)
        {
            return postRegistration(params);
        }

        @Override
        protected void onPostExecute(String result)
        {
            deliverResult(result);
        }

        /**
         * Sends the JSON with 10-second connect and read timeouts and returns the response body
         * whatever the HTTP status. Any failure while building or sending is caught and gives
         * null; a body that cannot be read also gives null, but the connection manager is still
         * shut down.
         */
        protected String postRegistration(String... args){
            JSONObject jsonObject = new JSONObject();
            String responseBody = null;

            try {
                jsonObject.put("gcm_regid", regId);
                jsonObject.put("name", getDeviceName());
                jsonObject.put("email", "None");
                jsonObject.put("package", appContext.getPackageName());
                jsonObject.put("packages", "None");
                jsonObject.put("version", getAppVersion());
                jsonObject.put("language", Locale.getDefault().toString());
                jsonObject.put("country", getCountryCode(appContext));

                BasicHttpParams params = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(params, 10000);
                HttpConnectionParams.setSoTimeout(params, 10000);
                HttpClient client = new DefaultHttpClient(params);

                StringEntity entity;
                HttpPost httpPost;

                entity = new StringEntity(jsonObject.toString());
                entity.setContentType(new BasicHeader("Content-Type", "application/json"));
                // setServerUrl makes the stored URL end with a slash, so appending the path gives
                // exactly one separator.
                String url = ServerPrefs.getServerUrl(appContext) + "api-user/";
                httpPost = new HttpPost(url);
                httpPost.setEntity(entity);
                HttpResponse response = client.execute(httpPost);
                try {
                    responseBody = EntityUtils.toString(response.getEntity());
                } catch (IOException ignored) {

                }
                client.getConnectionManager().shutdown();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return responseBody;
        }

        protected void deliverResult(String result) {
            // A failed post or an unreadable answer leaves no result.
            if (result == null)
                callback.onError("Error while posting the registration");
            else
                callback.onSuccess(result);
        }
    }
}
