/*
 * Robolectric tests for the launcher entry screen, each started from a fresh activity built with
 * the package's real launch intent. They check the loaded web page, the stored app mode, the Next
 * button's warm-up guard, the Other apps and OK buttons, and Back handling inside the WebView.
 * They also check the shortcut that skips the screen when the splash preference is disabled.
 * assertPageOtherAppsAndOk is package-visible so AboutActivityTest can run the same checks on
 * AboutActivity. Only the last test writes preferences before launching.
 */
package com.daltatec.productivity.android.sound.recorder.minus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest
{
    /**
     * URL that both screens are expected to load into aboutWebView; AboutActivityTest uses it
     * through assertPageOtherAppsAndOk.
     */
    static final String PAGE = "http://www.sample-host.example/productivity/sound-recorder/mobile/android/";

    private Intent launchIntent()
    {
        Context context = RuntimeEnvironment.getApplication();
        // Resolving the launch intent through the package manager also proves the manifest makes
        // EntryActivity the launcher activity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(EntryActivity.class.getName(), launch.getComponent().getClassName());
        return launch;
    }

    private EntryActivity startFromLauncher()
    {
        // setup() runs create, start and resume, so the activity is fully shown before any
        // assertion.
        return Robolectric.buildActivity(EntryActivity.class, launchIntent()).setup().get();
    }

    /** The page is loaded, Other apps opens the market search, and OK returns 1 with one extra. */
    static void assertPageOtherAppsAndOk(Activity activity)
    {
        WebView webView = activity.findViewById(R.id.aboutWebView);
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());

        activity.findViewById(R.id.otherAppsButton).performClick();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // Other apps starts an ACTION_VIEW intent on a market search URI, compared here as its
        // exact string.
        assertEquals("market://search?q=Alex Sample", market.getData().toString());

        activity.findViewById(R.id.okButton).performClick();
        assertEquals(1, shadowOf(activity).getResultCode());
        // OK sets result code 1 with an extras bundle holding exactly one entry; its key and value
        // are not checked.
        assertEquals(1, shadowOf(activity).getResultIntent().getExtras().size());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startsFromLauncher()
    {
        EntryActivity activity = startFromLauncher();
        WebView webView = activity.findViewById(R.id.aboutWebView);
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        // At startup the activity is expected to store mode REGULAR under this key in the
        // PREFERENCES_KEY preferences file.
        String mode = activity.getSharedPreferences("PREFERENCES_KEY", 0).getString("PREFERENCES_KEY_APP_MODE", null);
        assertEquals("REGULAR", mode);
        // With the splash not disabled, the entry screen stays open rather than forwarding.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void nextWaitsForTheWarmUpDelay() throws InterruptedException
    {
        // Next is tapped straight after create(), while still inside the warm-up window.
        EntryActivity activity = Robolectric.buildActivity(EntryActivity.class, launchIntent()).create().get();
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.nextButton).performClick();
        // A tap inside the window only shows the warm-up toast and starts nothing.
        assertEquals(activity.getString(R.string.entry_activity_warmup_text), ShadowToast.getTextOfLatestToast());
        assertNull(shadow.getNextStartedActivity());

        // Real time is slept rather than looper time advanced, and 150 ms is expected to be past
        // the warm-up delay.
        Thread.sleep(150);
        activity.findViewById(R.id.nextButton).performClick();
        ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
        assertEquals(SoundRecorderActivity.class.getName(), next.intent.getComponent().getClassName());
        // The recorder is started for a result with ADD_ENTRY_REQUEST_CODE, not with a plain
        // start.
        assertEquals(EntryActivity.ADD_ENTRY_REQUEST_CODE, next.requestCode);
    }

    @Test
    public void otherAppsAndOk()
    {
        assertPageOtherAppsAndOk(startFromLauncher());
    }

    @Test
    public void backGoesBackInTheWebView()
    {
        EntryActivity activity = startFromLauncher();
        WebView webView = activity.findViewById(R.id.aboutWebView);
        // Pretending the page has history makes Back call WebView.goBack instead of leaving the
        // activity.
        shadowOf(webView).setCanGoBack(true);
        // onKeyDown must report the Back key as handled.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void disabledSplashGoesStraightToTheRecorder()
    {
        // Stored before launch, because the entry screen reads the splash toggle while it is being
        // set up.
        RuntimeEnvironment.getApplication().getSharedPreferences("PREFERENCES_KEY", 0).edit()
                .putString(SoundRecorderActivity.PREFERENCES_KEY_SPLASH_TOGGLE, SoundRecorderActivity.DISABLED).commit();
        EntryActivity activity = startFromLauncher();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SoundRecorderActivity.class.getName(), next.getComponent().getClassName());
        // The entry screen finishes itself after forwarding to the recorder.
        assertTrue(activity.isFinishing());
    }
}
