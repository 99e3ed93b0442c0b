/*
 * Sets up analytics, push registration and interstitial ads from two networks, then shows an ad
 * when asked. One shared instance is kept, and getInstance swaps in the current activity on each
 * call. initialize must run before showInterstitial or trackEvent can do anything, because the
 * tracker and the ad objects are only created there, and only when a network connection is
 * present. initialize also writes the key that other classes read from "BiblePreferences" to
 * decrypt book names. When exitAfterAd is set, a dismissed, failed or clicked Facebook
 * interstitial finishes the activity and ends the process.
 */
package telugu.baibil;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.GoogleApiAvailability;
import com.twitter.sdk.android.core.Twitter;

import telugu.baibil.gcm.DeviceRegistrar;
import telugu.baibil.gcm.GcmRegistrationManager;
import telugu.baibil.gcm.RegistrationCallback;
import telugu.baibil.gcm.ServerPrefs;

public class InterstitialAdManager {
    /**
     * Static, so it is shared with every caller; it is set from the application object in the
     * constructor.
     */
    private static Context appContext;
    private GoogleAnalytics googleAnalytics;
    public Tracker tracker;
    private InterstitialAd admobInterstitial;

    private com.facebook.ads.InterstitialAd facebookInterstitial;

    /**
     * Read only by the Facebook listener; when true, the listener exits the app instead of
     * reloading the ad.
     */
    public boolean exitAfterAd = false;

    private static InterstitialAdManager instance = null;

    private Activity activity;

    private AppEventsLogger eventsLogger;

    SharedPreferences preferences;

    protected InterstitialAdManager(Activity activity) {
        this.activity = activity;
        // Application context comes from Bible.getInstance(), not from the activity passed in.
        this.setAppContext(Bible.getInstance().getApplicationContext());
    }

    /**
     * The first activity passed in creates the instance; later calls only replace the activity,
     * while the ad objects stay bound to the activity that was current when initialize ran.
     */
    public static InterstitialAdManager getInstance(Activity activity) {
        if (instance == null) {
            instance = new InterstitialAdManager(activity);
        }

        instance.setActivity(activity);
        return instance;
    }

    private void loadAdmobInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        // Needs admobInterstitial from initialize; it is called again after each close so that the
        // next ad is already loading.
        admobInterstitial.loadAd(adRequest);
    }

    private boolean showAdmobInterstitial() {
        boolean isLoaded = false;

        if (admobInterstitial != null && admobInterstitial.isLoaded()) {
            admobInterstitial.show();
            isLoaded = true;
        }

        return isLoaded;
    }

    private void loadFacebookInterstitial() {
        // Only runs when the platform check passes; otherwise the field stays null and
        // showFacebookInterstitial returns false.
        if (BibleUtils.isFacebookInstalled(activity)) {
            facebookInterstitial = new com.facebook.ads.InterstitialAd(activity, activity.getResources().getString(R.string.fb_inter));

            facebookInterstitial.setAdListener(new InterstitialAdListener() {
                @Override
                public void onInterstitialDismissed(Ad ad) {
                    if (exitAfterAd) {
                        getActivity().finish();
                        System.exit(0);
                    } else {
                        // Reloads after each dismissal so another ad is ready for the next
                        // request.
                        facebookInterstitial.loadAd();
                    }
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    trackEvent("FB Ads", "Interstitial", "Error: " + adError.getErrorMessage());

                    if (exitAfterAd) {
                        getActivity().finish();
                        System.exit(0);
                    }
                }

                @Override
                public void onAdLoaded(Ad ad) {
                }

                @Override
                public void onInterstitialDisplayed(Ad ad) {
                }

                @Override
                public void onAdClicked(Ad ad) {
                    trackEvent("FB Ads", "Interstitial", "Click");

                    if (exitAfterAd) {
                        getActivity().finish();
                        System.exit(0);
                    }
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                }
            });

            facebookInterstitial.loadAd();
        }
    }

    private boolean showFacebookInterstitial() {
        // False when no ad object exists; otherwise the result that show reports.
        return facebookInterstitial != null && facebookInterstitial.show();
    }

    private void registerPush() {
        if (isPlayServicesAvailable()) {
            GcmRegistrationManager.getInstance(appContext).register(new RegistrationCallback() {
                @Override
                public void onSuccess(final String gcm) {
                    // A null or empty token is tracked as a failure without contacting
                    // DeviceRegistrar. A non-empty token is sent on to the app server, and that
                    // outcome is tracked too.
                    if (gcm != null && !gcm.isEmpty()) {
                        DeviceRegistrar.getInstance(appContext).register(gcm, new RegistrationCallback() {
                            @Override
                            public void onSuccess(String regId) {
                                trackEvent("Register Push", "Ok", regId);
                            }

                            @Override
                            public void onError(String status) {
                                trackEvent("Register Push", "Fail", status);
                            }
                        });
                    } else {
                        trackEvent("Register Push", "Fail", "Empty");
                    }
                }

                @Override
                public void onError(String error) {
                    trackEvent("Register Push", "Fail", error);
                }
            });
        }
    }

    private boolean isPlayServicesAvailable() {
        // 0 is ConnectionResult.SUCCESS, so any other status skips push registration.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(appContext) == 0;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Type 1 tries AdMob first and falls back to Facebook when no AdMob ad is loaded; any other
     * type uses Facebook only. Nothing is shown while offline.
     */
    public void showInterstitial(int type) {
        if (BibleUtils.isNetworkConnected(activity)) {
            switch (type) {
                case 1:
                    if (!showAdmobInterstitial()) {
                        showFacebookInterstitial();
                    }

                    break;

                case 2:
                    showFacebookInterstitial();
                    break;

                default:
                    showFacebookInterstitial();
                    break;
            }
        }
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setAppContext(Context appContext) {
        this.appContext = appContext;
    }

    public void trackEvent(String category, String action, String label) {
        if (BibleUtils.isNetworkConnected(activity)) {
            // The tracker is null when initialize ran offline or has not run; then neither service
            // receives the event. eventsLogger is set in the same block as the tracker.
            if (tracker != null) {
                tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());

                //Track with Facebook
                Bundle params = new Bundle();
                params.putString("Category", category);
                params.putString("Action", action);
                params.putString(label, label);
                eventsLogger.logEvent("Track", params);

            }
        }
    }

    public void initialize() {
        preferences = appContext.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Rewritten on each initialize call; BibleLinkMovementMethod, BookMenu and other readers
        // of "pazMundial" fall back to "DEFAULT" until this has been stored.
        editor.putString("pazMundial", BibleUtils.decodeToString("VGVsdWd1LmJhaWJpbDE5ODg4NDI5OTQ3Mw=="));
        editor.apply();

        //GCM
        ServerPrefs.setSenderId(appContext, appContext.getResources().getString(R.string.sender_id));
        // The push endpoint is the server_url resource with "push" appended; it and the sender id
        // are stored whether or not a network is present.
        ServerPrefs.setServerUrl(appContext, appContext.getResources().getString(R.string.server_url) + "push");

        if (BibleUtils.isNetworkConnected(activity)) {
            //Google Analytics
            googleAnalytics = GoogleAnalytics.getInstance(appContext);
            // Queued hits are sent at most every 1800 seconds.
            googleAnalytics.setLocalDispatchPeriod(1800);
            tracker = googleAnalytics.newTracker(appContext.getResources().getString(R.string.analytics));
            tracker.enableExceptionReporting(true);
            tracker.enableAdvertisingIdCollection(true);
            tracker.enableAutoActivityTracking(true);

            //Admob
            admobInterstitial = new InterstitialAd(activity);
            admobInterstitial.setAdUnitId(activity.getResources().getString(R.string.admob_inter));
            admobInterstitial.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                }

                @Override
                public void onAdOpened() {
                }

                @Override
                public void onAdLeftApplication() {
                }

                @Override
                public void onAdClosed() {
                    loadAdmobInterstitial();
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    trackEvent("Admob", "Interstitial", "Error: " + i);
                }
            });

            // First load; every later load is started from onAdClosed.
            loadAdmobInterstitial();

            //Inicia o SDK
            FacebookSdk.sdkInitialize(activity.getApplicationContext());
            eventsLogger = AppEventsLogger.newLogger(activity);
            AppEventsLogger.activateApp(activity);

            loadFacebookInterstitial();

            //GCM
            registerPush();

            //Twitter
            Twitter.initialize(appContext);
        }
    }
}
