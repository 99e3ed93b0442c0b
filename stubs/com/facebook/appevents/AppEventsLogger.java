// Stand-in for the Facebook SDK's app events (not rebuilt here): nothing is sent; the logger
// keeps the events it was given.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class AppEventsLogger {
    public final List<Bundle> events = new ArrayList<>();

    public static void activateApp(Context context) {
    }

    public static void deactivateApp(Context context) {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        Bundle event = new Bundle(parameters);
        event.putString("event", eventName);
        events.add(event);
    }
}
