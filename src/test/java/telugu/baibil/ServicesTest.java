/*
 * Runs ads, analytics and push inside the test, taking the analytics tracker's recorded hits as
 * the record of what happened. Ads try Facebook, then AdMob, and record each error. The tracker
 * exists only if a network is connected when the process starts, so each connectivity case needs
 * newProcess and a new launch. Push registration fails with no server and succeeds against a
 * PushServer on port 8765, the default address. A GCM broadcast then travels through the receiver
 * and GcmIntentService to a notification.
 */
package telugu.baibil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import push.PushServer;
import telugu.baibil.gcm.GcmIntentService;

/** Ads, analytics and push, through the stand-ins of their SDKs and the local push server. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest extends AppTest {

    /** The label of the first event of this category and action, or null. */
    static String tracked(Tracker tracker, String category, String action) {
        // Scans hits in the order they were recorded, so the first match wins.
        for (Map<String, String> hit : tracker.hits) {
            if (category.equals(hit.get("category")) && action.equals(hit.get("action"))) return hit.get("label");
        }
        return null;
    }

    /**
     * Reports the mobile network as disconnected.
     */
    static void offline() {
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
    }

    @Test
    public void adsFallBackFromFacebookToAdmobAndNoBannerHidesTheFooter() throws Exception {
        // With Facebook installed, the Facebook ad is tried first. Its "No fill" error is
        // recorded, then AdMob's error 3, and the AdMob native view is still added to adLayout.
        install("com.facebook.katana");
        Verses verses = VersesTest.openChapter(0, 0);
        Tracker tracker = InterstitialAdManager.getInstance(verses).tracker;
        waitFor(() -> tracked(tracker, "Google Admob", "Native") != null);
        assertEquals("Error: No fill", tracked(tracker, "Facebook Ads", "Native"));
        assertEquals("Error: 3", tracked(tracker, "Google Admob", "Native"));
        assertTrue(verses.adLayout.getChildAt(0) instanceof NativeExpressAdView);
        // Interstitials record their errors under their own categories, AdMob's first.
        assertEquals("Error: 3", tracked(tracker, "Admob", "Interstitial"));
        assertEquals("Error: No fill", tracked(tracker, "FB Ads", "Interstitial"));

        // With noBanner set, a reopened Verses hides the footer and adds no ad view.
        HomeTest.prefs(verses).edit().putBoolean("noBanner", true).commit();
        Verses plain = VersesTest.reopen(verses);
        assertEquals(View.GONE, plain.findViewById(R.id.footer).getVisibility());
        assertEquals(0, plain.adLayout.getChildCount());
    }

    @Test
    public void analyticsNameTheScreensAndTrackEventsOnlyOnline() throws Exception {
        MainActivity main = startApp();
        Tracker tracker = InterstitialAdManager.getInstance(main).tracker;
        // Each screen sets the tracker's screen name. A menu click records Home menu / Click,
        // labelled with the target.
        assertEquals("Home", tracker.screenName);
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        assertEquals("Settings", tracked(tracker, "Home menu", "Click"));
        next(main, Settings.class);
        assertEquals("Settings", tracker.screenName);

        offline();
        int hits = tracker.hits.size();
        shadowOf(main).clickMenuItem(R.id.menu_share);
        // Offline, the share click adds no hit.
        assertEquals(hits, tracker.hits.size());
        newProcess();
        // A new process started offline has no tracker at all.
        assertNull(InterstitialAdManager.getInstance(startApp()).tracker);

        // Online through a third network, behind mobile and wifi.
        ConnectivityManager network = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_ETHERNET, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        newProcess();
        // With ethernet connected and mobile still down, the tracker is created again.
        assertNotNull(InterstitialAdManager.getInstance(startApp()).tracker);
    }

    @Test
    public void pushRegistersTheDeviceWithTheServerAndShowsIncomingMessages() throws Exception {
        // Once Play services is installed, registration runs. With no server listening it records
        // Fail and no Ok.
        install("com.google.android.gms");
        Tracker unanswered = InterstitialAdManager.getInstance(startApp()).tracker;
        waitFor(() -> tracked(unanswered, "Register Push", "Fail") != null);
        assertNull(tracked(unanswered, "Register Push", "Ok"));

        // Stopped in finally so the port is freed even if an assertion fails. newProcess makes the
        // next launch register again.
        PushServer server = new PushServer(8765);
        server.start();
        try {
            newProcess();
            MainActivity main = startApp();
            Tracker tracker = InterstitialAdManager.getInstance(main).tracker;
            waitFor(() -> tracked(tracker, "Register Push", "Ok") != null);
            String regId = main.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getString("registration_id", null);
            // The registration id begins with sender_id and ':'.
            assertTrue(regId.startsWith(main.getString(R.string.sender_id) + ":"));
            String answer = tracked(tracker, "Register Push", "Ok");
            // The Ok label is the server's JSON reply: id 1 and the same gcm_regid.
            assertTrue(answer, answer.startsWith("{\"id\":1,") && answer.contains("\"gcm_regid\":\"" + regId + "\""));
        } finally {
            server.stop();
        }

        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage("telugu.baibil")
                .putExtra("Title", "Verse of the day").putExtra("Description", "Read the first chapter")
                .putExtra("Link", "https://example.org/daily");
        RuntimeEnvironment.getApplication().sendBroadcast(message);
        idle(10);
        // The receiver's start is only recorded, so the test runs the service's command itself.
        Intent work = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), work.getComponent().getClassName());
        Robolectric.buildService(GcmIntentService.class, work).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(notifications).size() == 1);
        // The title comes from the Title extra, and tapping the notification views the Link extra.
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Verse of the day", shown.extras.getString(Notification.EXTRA_TITLE));
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, opens.getAction());
        assertEquals("https://example.org/daily", opens.getDataString());
    }
}
