/*
 * Static helpers shared by the app's screens: they convert units, decode and decrypt stored text,
 * decide on each call whether an interstitial is due from a counter held by the Bible application
 * object, style snackbars, show the rate dialog, open the verse screen after saving the last-read
 * book and chapter, and check installed packages, audio volume and network state.
 * showInterstitialAd and showRatePrompt both read the same application counter, and only
 * showInterstitialAd advances it. Preferences live in the private "BiblePreferences" file, which
 * openVerses and showRatePrompt both write.
 */
package telugu.baibil;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class BibleUtils {

    /**
     * Returns a value from min to max inclusive: nextInt(max - min + 1) gives 0 to max - min, then
     * adding min shifts it, so randomInt(1, 2) yields 1 or 2. max must be at least min, or nextInt
     * throws IllegalArgumentException.
     */
    public static int randomInt(int min, int max){
        Random random = new Random();
        return random.nextInt((max - min) + 1) + min;
    }

    /**
     * Scales by the display density and truncates toward zero, so 10 dp at density 1.5 gives 15 px
     * and a result of 0.9 px becomes 0.
     */
    public static int dpToPx(Context context, float dp)
    {
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Decodes Base64 text and reads the bytes as UTF-8. If decoding throws, the initial empty
     * array is used, so the result is an empty string rather than null.
     */
    public static String decodeToString(String s) {
        byte[] bytes = new byte[0];
        try {
            bytes = Base64Decoder.decode(s);
        } catch (IOException e) {
            e.printStackTrace();
        }
        String str = null;
        try {
            str = new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return str;
    }

    // Decodes the input and decrypts it with RC4 using the given key
    public static String decryptRc4(String cipherText, String key) {
        // Stays null when any of the caught exceptions occurs, so callers get null for a bad key,
        // bad Base64 or a missing cipher.
        String plainText = null;
        try {
            Cipher cipher = Cipher.getInstance("RC4");
            // The key bytes come from the platform default charset, and RC4 is a stream cipher
            // with no padding, so the output is as long as the decoded input.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(), "RC4"));
            byte[] decryptedData = cipher.doFinal(Base64Decoder.decode(cipherText));

            // The decrypted bytes are read with the default charset, whereas decodeToString names
            // UTF-8.
            plainText = new String(decryptedData);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return plainText;
    }

    /**
     * Decides from the application counter whether this call shows an interstitial, then advances
     * the counter by one. The first ad comes when the counter equals first_inter, later ones when
     * its distance from first_inter is a multiple of other_inter; with first_inter 3 and
     * other_inter 5, ads come at 3, 8, 13 and so on. Both resources must hold integer text, and
     * other_inter must not be zero or the remainder throws ArithmeticException.
     */
    public static void showInterstitialAd(Activity activity) {
        final Context context = activity.getApplicationContext();
        final int counter = ((Bible) activity.getApplication()).getCounter();

        int num_for_other_adv = Integer.valueOf(context.getResources().getString(R.string.other_inter));
        int num_for_first_adv = Integer.valueOf(context.getResources().getString(R.string.first_inter));

        if(counter == num_for_first_adv) {
            InterstitialAdManager.getInstance(activity).trackEvent("Counter", "Admob", "Click: " + counter);
            InterstitialAdManager.getInstance(activity).showInterstitial(1);
        } else {
            // Java's remainder keeps the sign of delta, so a counter below first_inter matches
            // only when it sits an exact multiple of other_inter below it.
            int delta = counter - num_for_first_adv;
            if(delta%num_for_other_adv==0){
                InterstitialAdManager.getInstance(activity).trackEvent("Counter", "FB", "Click: " + counter);

                // Type 2 is chosen at random, about half the time, only when a Facebook app is
                // present; otherwise type 1 is used.
                if(isFacebookInstalled(context))
                    InterstitialAdManager.getInstance(activity).showInterstitial(randomInt(1,2));
                else
                    InterstitialAdManager.getInstance(activity).showInterstitial(1);
            }
        }

        ((Bible) activity.getApplication()).setCounter(counter+1);
    }

    /**
     * Shows a snackbar in the primary colour with white text. duration must be exactly "SHORT" or
     * "LONG"; any other value leaves snackbar null and nothing is shown, and a null duration makes
     * the string switch throw NullPointerException.
     */
    public static void showSnackbar(Context context, View view, String message, String duration){

        Snackbar snackbar = null;

        switch (duration){
            case "SHORT":
                snackbar = Snackbar.make(view, message, Snackbar.LENGTH_SHORT);
                break;

            case "LONG":
                snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
                break;
        }

        if(snackbar != null) {
            View snackbarView = snackbar.getView();

            snackbarView.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));

            // snackbar_text is the design library's id for the message view inside the snackbar
            // layout.
            TextView textView = snackbarView.findViewById(R.id.snackbar_text);
            textView.setTextColor(context.getResources().getColor(android.R.color.white));
            snackbar.show();
        }
    }

    /**
     * Fades the layout's background between two colours over duration milliseconds; ArgbEvaluator
     * blends each channel separately, so halfway from opaque black to opaque white gives a mid
     * grey, and the listener applies each frame's blend.
     */
    public static void animateBackground(Context context, final RelativeLayout layout,
                                         int colorFrom, int colorTo, int duration) {

        ValueAnimator backgroundAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        backgroundAnimator.setDuration(duration);
        backgroundAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                layout.setBackgroundColor((Integer) animator.getAnimatedValue());
            }
        });
        backgroundAnimator.start();
    }

    /**
     * Saves the chapter as the last one read for this book and the book index as the last book,
     * then opens Verses with the position in extras. The chapter is stored as a string under
     * "last" plus the book name, so each book keeps its own last chapter.
     */
    public static void openVerses(Context context, String bookName, int chap, int book, int ver,
                                          int chapQuant) {

        SharedPreferences.Editor editor = context.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE).edit();
        editor.putString("last" + bookName, String.valueOf(chap));

        editor.putInt("lastBook", book);
        // apply writes to disk asynchronously, but the in-memory preferences update at once, so
        // Verses already sees the new values when it starts.
        editor.apply();

        Intent intent = new Intent(context, Verses.class);
        // Needed because context may be a non-activity context, and starting an activity from one
        // requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.putExtra("Book", book);
        intent.putExtra("Chap", chap);
        intent.putExtra("Ver", ver);
        intent.putExtra("ChapQuant", chapQuant);
        intent.putExtra("BookName", bookName);

        context.startActivity(intent);
    }

    // The exit ad is shown by showInterstitial(2), which only the Facebook interstitial serves
    public static boolean canShowInterstitial(Context context) {
        return isFacebookInstalled(context);
    }

    /**
     * True if any of four Facebook client packages is installed; the checks stop at the first one
     * found.
     */
    public static boolean isFacebookInstalled(Context context) {
        return isPackageInstalled(context, "com.facebook.katana") ||
                isPackageInstalled(context, "com.facebook.orca") ||
                isPackageInstalled(context, "com.facebook.android") ||
                isPackageInstalled(context, "com.facebook.lite");
    }

    /**
     * getApplicationInfo throws NameNotFoundException for a package the package manager cannot
     * find, and that is mapped to false.
     */
    public static boolean isPackageInstalled(Context context, String packagename) {
        PackageManager pm = context.getPackageManager();
        boolean installed;
        try {
            pm.getApplicationInfo(packagename, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Drops the final character; an empty string throws StringIndexOutOfBoundsException and a null
     * one NullPointerException.
     */
    public static String removeLastChar(String str) {
        return str.substring(0, str.length() - 1);
    }

    /**
     * Builds and shows a rate dialog from the rate_prompt layout. No and Yes both record the
     * choice with the counter value read when the dialog was built and set numRun to 100; Yes also
     * opens this app's Play Store page, while Later only closes the dialog. Tapping the stars
     * image toggles the noBanner preference.
     */
    public static void showRatePrompt(final Activity activity) {

        final Context context = activity.getApplicationContext();
        final int counter = ((Bible) activity.getApplication()).getCounter();
        final SharedPreferences preferences = context.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);

        final Dialog dialog = new Dialog(activity);

        // Every branch below requests the same no-title feature, so the dialog looks the same
        // whatever the release, density or rotation; the request has to come before
        // setContentView.
        if (Build.VERSION.RELEASE.startsWith("1.") || Build.VERSION.RELEASE.startsWith("2.0")
                || Build.VERSION.RELEASE.startsWith("2.1")) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            if (context.getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_LOW
                    || context.getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
                assert ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)) != null;
                int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
                if (rotation != 90 && rotation != 270) {
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                } else {
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                }
            } else {
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            }
        }

        // With cancel off, the back key and outside taps do nothing, so one of the three buttons
        // must close the dialog.
        dialog.setCancelable(false);

        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        RelativeLayout relativeLayout = (RelativeLayout) layoutInflater.inflate(R.layout.rate_prompt, null);

        ImageView imageView = relativeLayout.findViewById(R.id.stars);
        imageView.setOnClickListener(new View.OnClickListener() {
            // Starts at 1 and is incremented before the checks, so the fourth tap reaches 5 and
            // sets noBanner, the ninth reaches 10 and clears it, and later taps change nothing.
            // The count lives in this listener, so each new dialog starts over.
            int clickCount = 1;

            @Override
            public void onClick(View v) {
                clickCount++;

                if(clickCount == 5)
                    preferences.edit().putBoolean("noBanner", true).apply();
                else if(clickCount == 10) {
                    preferences.edit().putBoolean("noBanner", false).apply();
                }
            }
        });

        TextView messageTextView = relativeLayout.findViewById(R.id.promptMessage);
        messageTextView.setText(activity.getString(R.string.like_message));



        Button noButton = relativeLayout.findViewById(R.id.promptNo);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                InterstitialAdManager.getInstance(activity).trackEvent("Rate Popup", "No",
                        String.valueOf(counter));

                Toast toast = Toast.makeText(activity, activity.getString(R.string.like_sorry), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                // Later leaves numRun as it was; only No and Yes write 100.
                preferences.edit().putInt("numRun", 100).apply();
            }
        });

        Button laterButton = relativeLayout.findViewById(R.id.promptLater);
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        Button yesButton = relativeLayout.findViewById(R.id.promptYes);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                InterstitialAdManager.getInstance(activity).trackEvent("Rate Popup", "Yes",
                        String.valueOf(counter));

                Toast toast = Toast.makeText(activity, activity.getString(R.string.like_vote), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                preferences.edit().putInt("numRun", 100).apply();

                // The store page is addressed by this app's package name; with no app to handle
                // the link, startActivity throws ActivityNotFoundException.
                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);
            }
        });

        dialog.setContentView(relativeLayout);
        dialog.show();
    }

    /**
     * Treats the music stream at volume 0 as muted; the ringer and other streams are not checked,
     * and a missing audio service counts as not muted.
     */
    public static boolean isMuted(Context context) {
        boolean muted = false;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (currentVolume <= 0) {
                muted = true;
            }
        }
        return muted;
    }

    // Splits a stored note, "text|date" as BibleDatabase.getNoteText joins it, at the last bar,
    // since the note itself may hold one and the date holds none.
    public static String[] splitNote(String storedNote) {
        // For "a|b|c" the lookahead matches only the last bar, giving "a|b" and "c"; text with no
        // bar comes back as a one-element array.
        return storedNote.split("\\|(?=[^|]*$)");
    }

    /**
     * Parses the stored form using the default locale and returns it in SimpleDateFormat's default
     * pattern for that locale.
     */
    public static String formatDate(String date){
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        Date parsedDate = null;
        try {
            parsedDate = dateFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // A string that does not parse is shown as it is stored.
        return parsedDate == null ? date : new SimpleDateFormat().format(parsedDate);
    }

    /**
     * True if any network reported by getAllNetworkInfo is CONNECTED; the loop checks every entry
     * without stopping, and a missing connectivity service gives false.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE));
        boolean connected = false;

        if (connectivityManager != null) {
            NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
            for (int i = 0; i < networkInfos.length; i++) {
                if (networkInfos[i].getState() == NetworkInfo.State.CONNECTED)
                    connected = true;
            }
        }

        return connected;
    }
}
