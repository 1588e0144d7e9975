/*
 * Robolectric tests of the EnterUrl menu. The settings screen's mirror choice changes both the
 * address LoadingScreen loads and the one Donation opens. Saved documents are listed and opened as
 * PDFs through the app's FileProvider, and the test screen shows the stored ad choice. Screens are
 * reached as a user would reach them: a menu click, then the activity that the click started.
 */
package apps.jptud.scihub;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import static apps.jptud.scihub.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

    @Test
    public void chosenMirrorIsUsedByLoadingScreenAndDonation() {
        EnterUrl enterUrl = start(EnterUrl.class, null);
        shadowOf(enterUrl).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = next(enterUrl, SettingsActivity.class);
        ListView preferences = (ListView) settings.findViewById(android.R.id.list);
        // Clicks the first preference, the mirror list, then picks its second entry. dismiss and
        // idle let the choice be stored before the next screen reads it.
        preferences.performItemClick(null, 0, 0);
        dialog().getListView().performItemClick(null, 1, 1);
        dialog().dismiss();
        idle();

        LoadingScreen loading = lookUp("10.1038/nature12373");
        passSeconds(3);
        assertEquals("https://sci-hub.se/10.1038/nature12373", loaded(loading));
        // Donation builds its link from the same mirror preference, so it follows the choice too.
        Donation donation = start(Donation.class, null);
        donation.findViewById(R.id.dButton).performClick();
        assertEquals("https://sci-hub.se/donate", shadowOf(donation).getNextStartedActivity().getDataString());
    }

    @Test
    public void savedDocumentsAreListedAndOpenedAsPdf() throws Exception {
        // Both storage roots point at target/storage, so Folder's public Documents directory is a
        // real folder that the test fills beforehand.
        Path storage = Paths.get("target", "storage").toAbsolutePath();
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        File folder = storage.resolve("Documents/SciHub").toFile();
        folder.mkdirs();
        new File(folder, "paper.pdf").createNewFile();

        EnterUrl enterUrl = start(EnterUrl.class, null);
        assertTrue(((Toolbar) enterUrl.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_folder).isVisible());
        shadowOf(enterUrl).clickMenuItem(R.id.action_folder);
        Folder folderScreen = next(enterUrl, Folder.class);
        RecyclerView list = (RecyclerView) folderScreen.findViewById(R.id.folderRecyclerView);
        // The first card exists because setup and idle have already laid out the RecyclerView.
        View card = list.getChildAt(0);
        assertEquals("paper.pdf", ((TextView) card.findViewById(R.id.fileTitleId)).getText().toString());

        card.performClick();
        Intent open = shadowOf(folderScreen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        // The file is shared as a content URI under the provider's documents path, not as a file
        // path.
        assertEquals("content://apps.jptud.scihub.FileProvider/documents/SciHub/paper.pdf", open.getDataString());

        card.performLongClick();
        // A long click marks the card by changing its background to selected_card.
        assertEquals(folderScreen.getResources().getColor(R.color.selected_card), ((CardView) card).getCardBackgroundColor().getDefaultColor());

        ((FolderAdapter) list.getAdapter()).setFileArray(new File[0]);
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void donateOpensTheMirrorsDonationPage() {
        EnterUrl enterUrl = start(EnterUrl.class, null);
        shadowOf(enterUrl).clickMenuItem(R.id.action_donate);
        Donation donation = next(enterUrl, Donation.class);
        donation.findViewById(R.id.dButton).performClick();
        Intent donate = shadowOf(donation).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, donate.getAction());
        assertEquals("https://sci-hub.tw/donate", donate.getDataString());
    }

    @Test
    public void testMenuShowsTheStoredAdChoice() {
        EnterUrl enterUrl = start(EnterUrl.class, null);
        PreferenceManager.getDefaultSharedPreferences(enterUrl).edit().putString("settings_relevantAds_list", "NON_PERSONALIZED").commit();
        // The preference is written after the screen started, yet the test screen opened next
        // still shows the current value.
        assertTrue(((Toolbar) enterUrl.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_test).isVisible());
        shadowOf(enterUrl).clickMenuItem(R.id.action_test);
        TestClass test = next(enterUrl, TestClass.class);
        assertEquals("NON_PERSONALIZED", ((TextView) test.findViewById(R.id.test_textView_settings_relevantAds)).getText().toString());
    }
}
