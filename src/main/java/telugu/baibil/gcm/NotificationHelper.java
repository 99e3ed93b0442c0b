/*
 * Posts a single notification with the default sound that either opens a link or starts the splash
 * screen.
 */
package telugu.baibil.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import telugu.baibil.R;
import telugu.baibil.Splash;

public class NotificationHelper {

    private static NotificationManager notificationManager;

    public NotificationHelper(){

    }

    public static void showNotification(Context context, String title, String message, String link){
        // A null title or message posts nothing.
        if(title != null && message != null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Intent intent;
            if (link != null && !link.equals("")) {
                Uri uri = Uri.parse(link);
                intent = new Intent(Intent.ACTION_VIEW, uri);
            } else
                intent = new Intent().setClass(context, Splash.class);

            intent.putExtra("extranptificationmsg", title);
            // Request code 0 with FLAG_UPDATE_CURRENT makes matching intents share one pending
            // intent whose extras are replaced with the newest title.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setAutoCancel(true)
                    .setSound(soundUri)
                    .setContentTitle(title)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setContentText(message);

            notificationBuilder.setContentIntent(pendingIntent);
            // The fixed id means each new notification replaces the one still shown instead of
            // adding another.
            notificationManager.notify(112233, notificationBuilder.build());
        }
    }
}
