/*
 * Shows an about screen: a web page in a WebView with JavaScript enabled, an OK button that
 * returns a result to the caller and closes, and a button that opens a store search. It reuses the
 * entry screen's layout and removes that layout's next button. Links tapped in the page open
 * inside the same WebView through a small client class.
 */
package com.daltatec.productivity.android.sound.recorder.minus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

public class AboutActivity extends Activity {
    /**
     * Value 1 equals Activity.RESULT_FIRST_USER, so the caller gets a custom result code rather
     * than RESULT_OK (-1).
     */
    protected final int SUCCESS_RETURN_CODE = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.entry_activity);
        WebView webview = findViewById(R.id.aboutWebView);
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        String url = "http://www.sample-host.example/productivity/sound-recorder/mobile/android/";
        webview.loadUrl(url);
        webview.setWebViewClient(new AboutWebViewClient());
        Button okButton = findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                // getClass() runs on the anonymous listener here, so the extra's key is that inner
                // class's name, not AboutActivity's.
                String nameKey = getClass().getName();
                String nameValue = "fart_knuckle";
                data.putExtra(nameKey, nameValue);
                AboutActivity.this.setResult(SUCCESS_RETURN_CODE, data);
                AboutActivity.this.finish();
            }
        });
        Button otherAppsButton = findViewById(R.id.otherAppsButton);
        otherAppsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String searchTerm = "Alex Sample";
                Uri marketUri = Uri.parse("market://search?q=" + searchTerm);
                Intent goMarket = new Intent("android.intent.action.VIEW", marketUri);
                AboutActivity.this.startActivity(goMarket);
            }
        });
        // The about screen reuses the entry layout, so the next button is not needed here
        Button nextButton = findViewById(R.id.nextButton);
        LinearLayout buttonsLayout = findViewById(R.id.buttonsLayout);
        // removeView takes the button out of the layout entirely, so it leaves no gap the way an
        // invisible view would.
        buttonsLayout.removeView(nextButton);
    }

    private class AboutWebViewClient extends WebViewClient {
        private AboutWebViewClient() {
        }

        /**
         * Loading the URL in this view and returning true keeps every link inside this WebView
         * instead of handing it to another app.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }
}
