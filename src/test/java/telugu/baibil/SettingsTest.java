/*
 * Drives the settings screen opened from the main screen's menu and checks the audio language
 * list, which fills in once the speech engine reports ready. The test then leaves the screen and
 * checks that the engine is shut down only when the activity is destroyed. Locales are registered
 * with ShadowTextToSpeech before onInit is fired by hand, so the list can reflect them.
 */
package telugu.baibil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.ListPreference;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTest {

    @Test
    public void audioLanguagesAreTheEnginesSortedByNameAndUpCloses() throws Exception {
        MainActivity main = startApp();
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        ActivityController<Settings> screen = nextController(main, Settings.class);
        Settings settings = screen.get();
        assertEquals(main.getString(R.string.settings), settings.titleView.getText().toString());

        // Telugu is registered before Hindi, yet the entries come back as Hindi then Telugu,
        // sorted by display name, with language codes as the values.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("te", "IN"));
        ShadowTextToSpeech.addLanguageAvailability(new Locale("hi", "IN"));
        shadowOf(settings.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ListPreference languages = settings.audioLangPref;
        assertArrayEquals(new CharSequence[]{"Hindi", "Telugu"}, languages.getEntries());
        assertArrayEquals(new CharSequence[]{"hi", "te"}, languages.getEntryValues());
        // With nothing chosen, the value is the tts_lang string and its entry reads Telugu.
        assertEquals(main.getString(R.string.tts_lang), languages.getValue());
        assertEquals("Telugu", languages.getEntry());
        assertTrue(settings.findPreference("pref_audio_speed") instanceof android.preference.SeekBarPreference);

        // The home arrow only finishes the screen; the engine is shut down once the controller
        // destroys the activity.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
        screen.destroy();
        assertTrue(shadowOf(settings.tts).isShutdown());
    }
}
