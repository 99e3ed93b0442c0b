package telugu.baibil;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows the splash, prepares ads, sets the current value to 1 and initializes the database, then
 * opens MainActivity after 700 ms.
 */
public class Splash extends AppCompatActivity {

    BibleDatabase database;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        InterstitialAdManager.getInstance(this).initialize();

        ((Bible) getApplication()).setCurrent(1);

        database = new BibleDatabase(this);
        // Runs synchronously, so the 700 ms delay starts only after it returns.
        database.initialize();

        new Handler().postDelayed(new Runnable() {

            /*
             * Exibindo splash com um timer.
             */
            @Override
            public void run() {
                // Esse método será executado sempre que o timer acabar
                // E inicia a activity principal

                Intent mainIntent = new Intent(Splash.this, MainActivity.class);
                // The "Ref" extra tells MainActivity that it was started from the splash.
                mainIntent.putExtra("Ref", "Splash");
                startActivity(mainIntent);

                // Encerra a activity
                finish();
            }
        }, 700L);
    }

}
