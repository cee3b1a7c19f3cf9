/*
 * Acts as the launch screen. It picks an app mode, may skip straight to the recorder, shows a web
 * page with buttons, and makes the user wait a mode-dependent time before going on to the
 * recorder. determineAppMode must run first in onCreate because it sets appMode and adDelay, which
 * the splash check and the next button read. The next button compares the click time with
 * startTime plus adDelay, and the back key steps back through the WebView's history before leaving
 * the screen.
 */
package com.daltatec.productivity.android.sound.recorder.minus;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.daltatec.productivity.sound.recorder.AppModes;

public class EntryActivity extends Activity {
    /**
     * Request code attached to the recorder launch so a returned result can be matched to it.
     */
    protected static final int ADD_ENTRY_REQUEST_CODE = 12456;
    /**
     * Milliseconds the user must wait after onCreate before the next button proceeds;
     * determineAppMode sets it to 100 or 10100.
     */
    private long adDelay;
    private AppModes appMode;
    private long startTime;
    WebView webview;
    protected final int SUCCESS_RETURN_CODE = 1;
    /**
     * 10100 ms in MINUS mode against 100 ms in REGULAR mode, so in regular mode the button works
     * almost at once.
     */
    private final long MINUS_MODE_AD_DELAY = 10100;
    private final long REGULAR_MODE_AD_DELAY = 100;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.entry_activity);
        determineAppMode();
        SharedPreferences settings = getSharedPreferences("PREFERENCES_KEY", MODE_PRIVATE);
        String splashScreenToggleKey = "PREFERENCES_KEY_SPLASH_TOGGLE";
        String splashToggleEnabled = "ENABLED";
        // With no stored value the toggle reads as ENABLED, so this screen is shown until DISABLED
        // has been saved.
        String splashToggle = settings.getString(splashScreenToggleKey, splashToggleEnabled);
        String splashToggleDisabledText = "DISABLED";
        // Skipping needs both the stored DISABLED value and REGULAR mode; in MINUS mode the screen
        // is shown whatever the toggle says.
        if (splashToggle.equals(splashToggleDisabledText) && this.appMode == AppModes.REGULAR) {
            Intent soundRecorderActivity = new Intent(this, SoundRecorderActivity.class);
            startActivity(soundRecorderActivity);
            // finish() does not end onCreate, so the setup below still runs before the activity
            // closes.
            finish();
        }
        this.webview = findViewById(R.id.aboutWebView);
        WebSettings webSettings = this.webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        String url = "http://www.sample-host.example/productivity/sound-recorder/mobile/android/";
        this.webview.loadUrl(url);
        this.webview.setWebViewClient(new AboutWebViewClient());
        Button okButton = findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                String nameKey = getClass().getName();
                String nameValue = "fart_knuckle";
                data.putExtra(nameKey, nameValue);
                EntryActivity.this.setResult(SUCCESS_RETURN_CODE, data);
                EntryActivity.this.finish();
            }
        });
        Button otherAppsButton = findViewById(R.id.otherAppsButton);
        otherAppsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String searchTerm = "Alex Sample";
                Uri marketUri = Uri.parse("market://search?q=" + searchTerm);
                Intent goMarket = new Intent("android.intent.action.VIEW", marketUri);
                EntryActivity.this.startActivity(goMarket);
            }
        });
        // The wait is measured from this moment, after the page has started loading.
        this.startTime = System.currentTimeMillis();
        Button nextButton = findViewById(R.id.nextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example in MINUS mode with startTime 0: a click at 5000 ms fails 5000 > 10100
                // and shows the warm-up toast, while a click at 10101 ms opens the recorder; a
                // click at exactly 10100 ms still waits because the test is strict.
                long actualTime = System.currentTimeMillis();
                long systemStartTime = EntryActivity.this.startTime;
                // Only move on once the ad delay for the current mode has passed
                if (actualTime > EntryActivity.this.adDelay + systemStartTime) {
                    Intent intent = new Intent(EntryActivity.this, SoundRecorderActivity.class);
                    EntryActivity.this.startActivityForResult(intent, EntryActivity.ADD_ENTRY_REQUEST_CODE);
                } else {
                    String warmupText = EntryActivity.this.getText(R.string.entry_activity_warmup_text).toString();
                    Toast.makeText(EntryActivity.this, warmupText, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns to the previous page while the WebView has history; only when it cannot go
        // back does the default handling run.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webview.canGoBack()) {
            this.webview.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void determineAppMode() {
        Context context = getApplicationContext();
        PackageManager packageManager = context.getPackageManager();
        Class<?> entryClass = getClass();
        ComponentName activityName = new ComponentName(context, entryClass);
        try {
            ActivityInfo ai = packageManager.getActivityInfo(activityName, PackageManager.GET_META_DATA);
            final String metaName = "appmode";
            ai.metaData.getString(metaName);
            // Any successful lookup selects REGULAR mode; only a NameNotFoundException leads to
            // MINUS.
            this.appMode = AppModes.REGULAR;
            this.adDelay = this.REGULAR_MODE_AD_DELAY;
            SharedPreferences settings = getSharedPreferences("PREFERENCES_KEY", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            final String key = "PREFERENCES_KEY_APP_MODE";
            String value = AppModes.REGULAR.toString();
            editor.putString(key, value);
            // commit writes synchronously, so the stored mode is saved before onCreate continues.
            editor.commit();
        } catch (PackageManager.NameNotFoundException ex) {
            // Fallback when the activity's info cannot be found: MINUS mode with the long delay,
            // plus a toast and a printed stack trace.
            this.appMode = AppModes.MINUS;
            this.adDelay = this.MINUS_MODE_AD_DELAY;
            String toastText = "problem getting activity metadata; using minus mode";
            Toast toast = Toast.makeText(this, toastText, Toast.LENGTH_LONG);
            toast.show();
            ex.printStackTrace();
        }
    }

    private class AboutWebViewClient extends WebViewClient {
        private AboutWebViewClient() {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true tells the WebView the app has already loaded the URL itself.
            view.loadUrl(url);
            return true;
        }
    }
}
