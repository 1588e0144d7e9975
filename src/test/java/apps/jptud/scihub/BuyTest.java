/*
 * Robolectric tests of the Buy screen against the billing stub. A purchase is cancelled unless
 * BillingClient.approveNextPayment() was called first. An approved purchase is acknowledged and
 * turns the ads off, and a later try reports that the item is already owned. The ad-free state is
 * read back from the removedAds preference. One test clears the preferences to check that an owned
 * purchase is restored from the store.
 */
package apps.jptud.scihub;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static apps.jptud.scihub.Screens.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class BuyTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void buyIsCancelledUnpaidThenPaidThenAlreadyOwned() {
        Buy buy = start(Buy.class, null);
        Button buyButton = (Button) buy.findViewById(R.id.removeAds_button);
        // The price comes from the stub's catalogue entry for remove_ads, shown once start() has
        // run the queued store answers.
        assertEquals("€1.99", ((TextView) buy.findViewById(R.id.remoAds_price)).getText().toString());

        buyButton.performClick();
        idle();
        assertEquals(buy.getString(R.string.billig_error_user_cancelled), ShadowToast.getTextOfLatestToast());
        assertFalse(adsRemoved());

        // The approval covers only this one payment; later clicks find the purchase owned.
        BillingClient.approveNextPayment();
        buyButton.performClick();
        idle();
        assertTrue(adsRemoved());
        assertFalse(buyButton.isEnabled());
        assertEquals(buy.getString(R.string.donation_removeAds_buyed), ((TextView) buy.findViewById(R.id.remoAds_price)).getText().toString());
        assertTrue(ownedPurchases().get(0).isAcknowledged());

        buyButton.performClick();
        idle();
        assertEquals(buy.getString(R.string.billig_error_already_owned), ShadowToast.getTextOfLatestToast());

        buy.findViewById(R.id.removeAds_donate).performClick();
        next(buy, Donation.class);
    }

    @Test
    public void ownedPurchaseIsSyncedAndThePaperLoadsWithoutAd() {
        buyRemoveAds();
        // Clearing preferences forgets the local ad-free mark while the purchase stays in the
        // store, so the first lookUp must get it back.
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        lookUp("10.1038/nature12373");
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(adsRemoved());

        // Comparing the dialog count before and after shows that the second lookUp opened no ad
        // dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        LoadingScreen loading = lookUp("10.1038/nature12373");
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals("https://sci-hub.tw/10.1038/nature12373", loaded(loading));
    }

    @Test
    public void testButtonConsumesTheOwnedPurchases() {
        Buy buy = buyRemoveAds();
        assertEquals(1, ownedPurchases().size());
        buy.findViewById(R.id.removeAds_buttonTest).performClick();
        idle();
        assertTrue(ownedPurchases().isEmpty());
    }

    private Buy buyRemoveAds() {
        Buy buy = start(Buy.class, null);
        BillingClient.approveNextPayment();
        buy.findViewById(R.id.removeAds_button).performClick();
        idle();
        return buy;
    }

    private List<Purchase> ownedPurchases() {
        return BillingClient.newBuilder(context).build().queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
    }

    private boolean adsRemoved() {
        long code = Long.parseLong(PreferenceManager.getDefaultSharedPreferences(context).getString("removedAds", "0"));
        // A code counts as ad-free only when it is non-zero and a multiple of 13*7*17 = 1547. For
        // example, 3094 passes, while 91 (13*7) fails.
        return code != 0 && code % (13 * 7 * 17) == 0;
    }
}
