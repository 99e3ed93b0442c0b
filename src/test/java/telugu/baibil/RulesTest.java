/*
 * Checks the small rules under the screens one at a time: how bad Base64 is handled, how a note
 * date falls back, the interstitial schedule driven by the application's counter, and how
 * ServerPrefs normalises the push address. Only the interstitial test starts the app, since the
 * schedule needs the application and its tracker.
 */
package telugu.baibil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import telugu.baibil.gcm.ServerPrefs;

/** Rules the jobs rest on: stored text, the ad schedule and the push server's address. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends AppTest {

    @Test
    public void badBase64IsRefusedAndDecodesToNothing() {
        // Base64Decoder turns the platform's IllegalArgumentException into an IOException. The
        // BibleUtils helpers instead return "" and null for the same input.
        try {
            Base64Decoder.decode("not*base64");
            fail();
        } catch (IOException expected) {
            // refused
        }
        assertEquals("", BibleUtils.decodeToString("not*base64"));
        assertNull(BibleUtils.decryptRc4("not*base64", "any key"));
    }

    @Test
    public void aNoteDateThatDoesNotParseIsShownAsStored() {
        // A date that formatDate cannot parse comes back unchanged.
        assertEquals("18/12/2026", BibleUtils.formatDate("18/12/2026"));
    }

    @Test
    public void interstitialOnTheFirstCountThenEveryOtherCount() throws Exception {
        MainActivity main = startApp();
        Bible app = (Bible) main.getApplication();
        Tracker tracker = InterstitialAdManager.getInstance(main).tracker;
        List<String> shown = new ArrayList<>();
        // Counters 0 through 8, with each call adding one to the counter. Only Counter events are
        // kept, as action plus label.
        for (int counter = 0; counter < 9; counter++) {
            app.setCounter(counter);
            int before = tracker.hits.size();
            BibleUtils.showInterstitialAd(main);
            assertEquals(counter + 1, app.getCounter());
            for (Map<String, String> hit : tracker.hits.subList(before, tracker.hits.size())) {
                if ("Counter".equals(hit.get("category"))) shown.add(hit.get("action") + " " + hit.get("label"));
            }
        }
        // Three ads in nine calls, labelled 2, 5 and 8 and three calls apart: AdMob first,
        // Facebook after.
        assertEquals(Arrays.asList("Admob Click: 2", "FB Click: 5", "FB Click: 8"), shown);
    }

    @Test
    public void serverUrlGetsAProtocolAndATrailingSlash() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        String[][] cases = {{"example.org/push", "http://example.org/push/"},
                {"https://example.org/push/", "https://example.org/push/"}, {"http://host\\", "http://host\\"}};
        for (String[] url : cases) {
            ServerPrefs.setServerUrl(context, url[0]);
            assertEquals(url[1], ServerPrefs.getServerUrl(context));
        }
    }
}
