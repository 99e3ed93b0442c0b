/*
 * Turns an incoming cloud message into a notification on the service's worker thread, then calls
 * completeWakefulIntent so the wake lock held for this intent by the receiver is released.
 */
package telugu.baibil.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {

    public GcmIntentService(){
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        String messageType = gcm.getMessageType(intent);

        // Error and deleted-message types show the raw extras as text; regular messages use the
        // Title, Description and optional Link extras. An empty bundle or any other type shows
        // nothing, but the wakeful intent is still completed.
        if(!extras.isEmpty()){
            if("send_error".equals(messageType)){
                NotificationHelper.showNotification(this, "Send error", extras.toString(), null);
            } else if("deleted_messages".equals(messageType)){
                NotificationHelper.showNotification(this, "Deleted messages on server", extras.toString(), null);
            } else if("gcm".equals(messageType)){

                // An empty Link counts as none, so that notification opens the splash screen.
                if(extras.getString("Link") != null && !extras.getString("Link").equals(""))
                    NotificationHelper.showNotification(this, extras.getString("Title"),
                            extras.getString("Description"), extras.getString("Link"));
                else
                    NotificationHelper.showNotification(this, extras.getString("Title"),
                            extras.getString("Description"), null);
            }
        }
        GCMBroadcastReceiver.completeWakefulIntent(intent);
    }
}
