/*
 * Starts the activity under Robolectric and drives its JavaScript bridge objects directly. Each
 * test checks what reaches the outside: the last URL the WebView loaded, the saved "status"
 * preference, started intents, toasts, the sound pool and the interstitial's loaded flag. The
 * helpers idle the main looper before reading, so queued page loads have run. A custom WebView
 * shadow records the initial scale, which the test tallScreenLoadsIndexxxFittedTo360Pixels checks.
 */
package com.syvolin.jeutictactoe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.android.gms.ads.InterstitialAd;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TicTacToeActivityTest.ScaleRecordingWebView.class)
public class TicTacToeActivityTest {

    // Robolectric's WebView drops the initial scale: this keeps it.
    @Implements(WebView.class)
    public static class ScaleRecordingWebView extends ShadowWebView {
        /**
         * Stays 0 until the activity calls setInitialScale.
         */
        int initialScale;

        @Implementation
        protected void setInitialScale(int scale) {
            initialScale = scale;
        }
    }

    private static final String DEFAULT_PREFS =
            "0^0^0^0^0^0^0^0^0^0^0^0^0^0^0^show^on^tipson^soundon^privacyon";

    private ActivityController<TicTacToeActivity> controller;
    private TicTacToeActivity activity;
    private TicTacToeActivity.JavaScriptInterface android;

    @Before
    public void start() {
        // setup() takes the activity through create, start and resume, so the WebView and its
        // bridges already exist.
        controller = Robolectric.buildActivity(TicTacToeActivity.class).setup();
        activity = controller.get();
        android = (TicTacToeActivity.JavaScriptInterface) shadowOf(activity.webview).getJavascriptInterface("Android");
    }

    private String lastUrl() {
        // Runs everything queued on the main looper, so a load posted by a bridge call is visible.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.webview).getLastLoadedUrl();
    }

    private String saved() {
        return activity.getPreferences(Context.MODE_PRIVATE).getString("status", null);
    }

    private String nextStarted() {
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    @Test
    public void startLoadsThePageForTheDefaultScreen() {
        System.out.println("TicTacToeActivity loaded " + lastUrl());
        assertEquals("file:///android_asset/www/index_HVGA.html", lastUrl());
        // The WebView hands the page only the bridge methods that carry @JavascriptInterface.
        for (String name : new String[] {"Android", "myfunctiomarket"}) {
            for (Method method : shadowOf(activity.webview).getJavascriptInterface(name).getClass().getDeclaredMethods()) {
                if (Modifier.isPublic(method.getModifiers())) {
                    assertTrue(method.getName(), method.isAnnotationPresent(JavascriptInterface.class));
                }
            }
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void tallScreenLoadsIndexxxFittedTo360Pixels() {
        assertEquals("file:///android_asset/www/indexxx.html", lastUrl());
        assertEquals(300, ((ScaleRecordingWebView) shadowOf(activity.webview)).initialScale);
    }

    @Test
    public void fromHtmlLoadPushesFirstThenNewAndAddsAMissingPrivacyFlag() {
        android.FromHtmlLoad();
        assertEquals("javascript:loadsharedpref('" + DEFAULT_PREFS + "^on')", lastUrl());
        // androidSavePrefX1 stores its string unchanged and reloads through loadsharedpref.
        // androidSavePrefX appends '^privacyon' to "2^show" and reloads through loadsharedprefnew,
        // adding the '^on' network field.
        android.androidSavePrefX1("1^show");
        assertEquals("1^show", saved());
        assertTrue(lastUrl().startsWith("javascript:loadsharedpref("));
        android.androidSavePrefX("2^show");
        assertEquals("2^show^privacyon", saved());
        assertEquals("javascript:loadsharedprefnew('2^show^privacyon^on')", lastUrl());
    }

    @Test
    public void netStatusFollowsTheActiveNetwork() {
        android.FromHtmlLoadNetX();
        assertEquals("javascript:loadNetStatX('on')", lastUrl());
        // With no active network the status reported to the page becomes 'off'.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        android.FromHtmlLoadNetX();
        assertEquals("javascript:loadNetStatX('off')", lastUrl());
    }

    @Test
    public void soundsPlayOnlyAfterASampleLoadedEachItsOwn() {
        ShadowSoundPool pool = shadowOf(activity.soundPool);
        android.androidPlaySoundPlayer();
        assertFalse(pool.wasResourcePlayed(R.raw.soundc1));
        // Only soundc1 is reported loaded, yet every later call plays, so one finished load is
        // enough for all five sounds.
        pool.notifyResourceLoaded(R.raw.soundc1, true);
        Runnable[] plays = {android::androidPlaySoundPlayer, android::androidPlaySoundPC,
            android::androidPlaySoundControl, android::androidPlaySoundEndGame, android::androidPlaySoundEmpty};
        int[] sounds = {R.raw.soundc1, R.raw.soundc2, R.raw.soundcontrol, R.raw.soundend, R.raw.sound_emptyt};
        for (int i = 0; i < plays.length; i++) {
            plays[i].run();
            for (int j = 0; j < sounds.length; j++) {
                // wasResourcePlayed stays true once played. For example, at i = 1 soundc1 and
                // soundc2 are played and the other three are not.
                assertEquals(j <= i, pool.wasResourcePlayed(sounds[j]));
            }
        }
    }

    @Test
    public void toastsShortLongAndCountedReachThePage() {
        android.androidToastJSNotification("short");
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
        android.androidToastJSNotificationLong("long");
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        // androidToastJS counts its calls; after 500 ms of looper time the count, here '2',
        // reaches the page through triger6thPopup.
        android.androidToastJS("tip 1");
        android.androidToastJS("tip 2");
        assertEquals("tip 2", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("javascript:triger6thPopup('2')", lastUrl());
    }

    @Test
    public void scriptsKeysAndExit() {
        android.runTheScript("pcMove()");
        assertEquals("javascript:pcMove()", lastUrl());
        // Menu is consumed and opens the page popup; back goes to the page instead of closing the
        // activity.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        assertEquals("javascript:showPopup()", lastUrl());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("javascript:showPopupBack()", lastUrl());
        assertFalse(activity.isFinishing());
        // Only exitTTGame finishes the activity.
        android.exitTTGame();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareOffersAChooserAroundTheStoreLink() {
        android.shareToFaceBook();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a plain-text send whose text ends with the store link.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.syvolin.jeutictactoe"));
    }

    @Test
    public void linksOpenTheirPages() {
        android.linkToFaceBook();
        // Without activity checking every intent counts as started, so the app URI is the one
        // recorded.
        assertEquals("fb://profile/1000000000000000", nextStarted());
        android.linkToPrivacy();
        assertEquals("http://www.studio.example/", nextStarted());
        android.linkToDeveloperPage();
        assertEquals("market://search?q=pub:ExampleStudio", nextStarted());
        ((TicTacToeActivity.MyJavaScriptInterface2) shadowOf(activity.webview).getJavascriptInterface("myfunctiomarket"))
                .openAndroidDialog("market://details?id=x");
        assertEquals("market://details?id=x", nextStarted());
    }

    @Test
    public void facebookFallsBackToTheWebPageWithoutTheApp() {
        shadowOf(activity.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = browser.activityInfo.name = "browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/ExampleStudio")), browser);
        android.linkToFaceBook();
        assertEquals("https://www.facebook.com/ExampleStudio", nextStarted());
    }

    @Test
    public void interstitialShowsOnceAndReloadsOnResumeThroughTheLifecycle() {
        // Read by reflection because the field is private.
        InterstitialAd interstitial = ReflectionHelpers.getField(activity, "interstitial");
        // It is loaded right after setup because loadAd sets the flag immediately.
        assertTrue(interstitial.isLoaded());
        android.androidJSInterstitial();
        shadowOf(Looper.getMainLooper()).idle();
        // show clears the loaded flag.
        assertFalse(interstitial.isLoaded());
        // The pause and resume cycle loads the ad again.
        controller.pause().resume();
        assertTrue(interstitial.isLoaded());
        // The remaining lifecycle steps run so the activity's teardown is exercised.
        controller.pause().stop().destroy();
    }
}
