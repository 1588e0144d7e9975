/*
 * Robolectric tests of the EnterUrl start screen. They cover its widgets, sending a DOI to
 * LoadingScreen, the ad consent form shown until a choice is stored, the per-country warning with
 * its more-info and do-not-warn-again buttons, and the About item. Each screen is started through
 * Screens, which runs the main looper so that queued dialogs and posts are in place before the
 * asserts.
 */
package apps.jptud.scihub;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static apps.jptud.scihub.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EnterUrlTest {

    @Test
    public void startShowsToolbarInputAndSendButton() {
        EnterUrl enterUrl = start(EnterUrl.class, null);
        assertTrue(enterUrl.findViewById(R.id.toolbar).isShown());
        assertTrue(enterUrl.findViewById(R.id.inputText).isShown());
        assertTrue(enterUrl.findViewById(R.id.sendActionButton).isShown());
    }

    @Test
    public void sendLoadsTheDoiThroughTheMirror() {
        EnterUrl enterUrl = start(EnterUrl.class, null);
        ((EditText) enterUrl.findViewById(R.id.inputText)).setText("10.1038/nature12373");
        enterUrl.findViewById(R.id.sendActionButton).performClick();
        LoadingScreen loading = next(enterUrl, LoadingScreen.class);
        // LoadingScreen waits three seconds before loading the page, so the clock is moved on
        // first.
        passSeconds(3);
        assertEquals("https://sci-hub.tw/10.1038/nature12373", loaded(loading));
    }

    @Test
    public void consentFormStoresTheChoiceAndAdFreeOpensBuy() {
        EnterUrl enterUrl = start(EnterUrl.class, null);
        assertTrue(dialog().getButton(AlertDialog.BUTTON_POSITIVE).isShown());
        assertTrue(dialog().getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
        // The neutral button both stores UNKNOWN as the ad choice and starts Buy.
        click(dialog(), AlertDialog.BUTTON_NEUTRAL);
        assertEquals("UNKNOWN", PreferenceManager.getDefaultSharedPreferences(enterUrl).getString("settings_relevantAds_list", null));
        next(enterUrl, Buy.class);
    }

    @Test
    public void storedChoiceShowsNoConsentForm() {
        start(EnterUrl.class, null);
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        AlertDialog consentForm = getLatestAlertDialog();
        start(EnterUrl.class, null);
        // The form from the first start is still the latest dialog after the second start, so the
        // second start opened no new alert dialog.
        assertSame(consentForm, getLatestAlertDialog());
    }

    @Test
    public void countryWarningOffersMoreInfoUntilDoNotWarnAgain() {
        EnterUrl enterUrl = startIn("fr");
        click(warning(), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(Intent.ACTION_VIEW, shadowOf(enterUrl).getNextStartedActivity().getAction());
        // Neutral only opens the info page, so the warning shows again on the next start. Negative
        // stores the do-not-warn-again choice, after which no warning shows.
        startIn("fr");
        click(warning(), AlertDialog.BUTTON_NEGATIVE);
        startIn("fr");
        assertNull(warning());
    }

    @Test
    public void aboutOpensTheAboutPage() {
        EnterUrl enterUrl = start(EnterUrl.class, null);
        shadowOf(enterUrl).clickMenuItem(R.id.action_about);
        Intent about = shadowOf(enterUrl).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, about.getAction());
        assertEquals("https://privacy-policy.example/about/", about.getDataString());
        assertNotNull(start(About.class, null));
    }

    private static EnterUrl startIn(String country) {
        ActivityController<EnterUrl> controller = Robolectric.buildActivity(EnterUrl.class);
        // The country is set on the shadowed TelephonyManager before setup() creates the screen,
        // so it is in place when the screen is built.
        shadowOf((TelephonyManager) controller.get().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso(country);
        return controller.setup().get();
    }

    private static AlertDialog warning() {
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            // Picks the warning by its message among the dialogs still showing, since the consent
            // form can be open too. It returns null when no such dialog shows.
            if (shown.isShowing() && shadowOf((AlertDialog) shown).getMessage().toString().startsWith("Opening papers")) {
                return (AlertDialog) shown;
            }
        }
        return null;
    }
}
