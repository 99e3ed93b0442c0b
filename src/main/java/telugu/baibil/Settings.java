/*
 * Shows the preference screen from R.xml.pref and fills the audio language list once a
 * TextToSpeech engine reports ready. onCreate creates the engine with this activity as its init
 * listener, inflates the preferences and looks up the list preferences. onInit asks the engine
 * which of the device's locales it supports, sorts them by display name and installs them as the
 * list's labels and values. If pref_audio_lang has no stored value yet, the tts_lang string is
 * stored. The engine is shut down in onDestroy.
 */
package telugu.baibil;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class Settings extends DelegatePreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener, TextToSpeech.OnInitListener {
    /**
     * Default shared preferences; onInit reads the stored audio language from here.
     */
    SharedPreferences prefs;
    ListPreference dailyVersesPref;
    /**
     * onInit dereferences this, so it must be assigned before the engine reports back.
     */
    ListPreference audioLangPref;
    TextToSpeech tts;
    TextView titleView;
    private Context appContext;

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The third argument selects the engine package by name. This activity is both the context
        // and the OnInitListener that receives onInit.
        tts = new TextToSpeech(this, this, "com.google.android.tts");

        try {
            // Preferences are inflated before the findPreference lookups below, which need keys
            // defined in this resource.
            addPreferencesFromResource(R.xml.pref);
        } catch (Exception e) {

        }

        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(this);

        sharedPrefs.registerOnSharedPreferenceChangeListener(this);

        appContext = getApplicationContext();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);

            View customNav = LayoutInflater.from(this).inflate(R.layout.toolbar, null);
            titleView = customNav.findViewById(R.id.toolbar_title);
            actionBar.setCustomView(customNav);
            actionBar.setDisplayShowCustomEnabled(true);

            titleView.setText(getResources().getString(R.string.settings));
        }

        if (InterstitialAdManager.getInstance(this).tracker != null) {
            InterstitialAdManager.getInstance(this).tracker.setScreenName("Settings");
        }

        // The same default preferences file that the preference screen writes to.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        dailyVersesPref = (ListPreference) findPreference("pref_daily_verses");
        audioLangPref = (ListPreference) findPreference("pref_audio_lang");

        Preference btn = findPreference("btnDateFilter");

        btn.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            public boolean onPreferenceClick(Preference preference) {
                return false;
            }

        });

    }

    @Override
    public void onInit(int status) {

        // --- Set the preference entries according to the local TTS engine and
        // languages --- //
        // --- Query TTS service to retrieve supported languages --- //
        Locale[] locales = Locale.getAvailableLocales();
        List<LocaleEntry> localeOptions = new ArrayList<>();

        for (Locale locale : locales) {
            // Verify if the language is supported if not don't inflate the
            // drop-down list. Only language-level matches are kept: Verses applies the stored
            // value as a bare language code, so each language is listed once, without country.
            if (tts.isLanguageAvailable(locale) == TextToSpeech.LANG_AVAILABLE) {

                // Only the first character is upper-cased. For example, "français" becomes
                // "Français".
                String language = locale.getDisplayName()
                        .substring(0, 1).toUpperCase()
                        + locale.getDisplayName().substring(1);

                // The stored value is Locale.toString(), for example "en".
                localeOptions.add(new LocaleEntry(String.valueOf(locale),
                        language));
            }
        }
        // Sorts by label ignoring case, so the list is alphabetical by language name and not by
        // code.
        Collections.sort(localeOptions, LocaleEntry.nameOrder);
        // Parallel arrays: entries[i] is the label shown for the stored value values[i].
        CharSequence[] entries = new CharSequence[localeOptions.size()];
        CharSequence[] values = new CharSequence[localeOptions.size()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = localeOptions.get(i).label;
            values[i] = localeOptions.get(i).code;
        }
        // With no supported locale, the list keeps whatever entries the XML gave it.
        if (entries.length > 0) {
            audioLangPref.setEntries(entries);
            audioLangPref.setEntryValues(values);
            audioLangPref.setPersistent(true);
        }

        // Try to get the preference value and recover the default locale if not
        // setup
        String selectedLang = prefs.getString("pref_audio_lang", null);
        // Checks only the raw stored string, so a value the user already chose is never
        // overwritten.
        if (selectedLang == null) {
            // ListPreference.setValue also saves the value under the preference's key.
            audioLangPref.setValue(getString(R.string.tts_lang));
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the engine connection that was created in onCreate.
        tts.shutdown();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; go home
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPrefs,
                                          String key) {
    }

    /**
     * Pairs a locale code, stored as the list value, with its capitalised display name, which is
     * shown as the label.
     */
    static class LocaleEntry implements Comparable<LocaleEntry> {
        private String code;
        private String label;

        public static Comparator<LocaleEntry> nameOrder = new Comparator<LocaleEntry>() {

            @Override
            public int compare(LocaleEntry entry1, LocaleEntry entry2) {
                // Both labels are upper-cased and then compared ignoring case. For example,
                // "english" sorts before "French" because E comes before F.
                return entry1.getLabel().toUpperCase()
                        .compareToIgnoreCase(entry2.getLabel().toUpperCase());
            }

        };

        LocaleEntry(String code, String label) {
            this.code = code;
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        @Override
        public int compareTo(LocaleEntry another) {
            return 0;
        }

    }

}
