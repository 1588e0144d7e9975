/*
 * Robolectric tests of LoadingScreen. They cover how input reaches it (shared text resolved
 * through the manifest, or the inputData extra), and how checkType turns a DOI, a PubMed id or a
 * PubMed link into a mirror address. They also cover downloads into Documents/SciHub and the ad
 * dialog that delays the page by three seconds. The preferences removedAds and
 * settings_relevantAds_list decide whether an ad shows and which kind.
 */
package apps.jptud.scihub;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static apps.jptud.scihub.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoadingScreenTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

    @Test
    public void sharedTextOpensLoadingScreenThroughTheManifest() {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://example.org/article/1");
        // Asks the package manager which activity takes a plain-text share, so the manifest's
        // intent filter is checked, not just the activity.
        String screen = context.getPackageManager().resolveActivity(share, 0).activityInfo.name;
        assertEquals(LoadingScreen.class.getName(), screen);
        LoadingScreen loading = start(LoadingScreen.class, share);
        passSeconds(3);
        assertEquals("https://sci-hub.tw/https://example.org/article/1", loaded(loading));
    }

    @Test
    public void checkTypeResolvesTheInput() {
        LoadingScreen loading = start(LoadingScreen.class, null);
        loading.checkType("12345678");
        assertEquals("https://sci-hub.tw/https://www.ncbi.nlm.nih.gov/pubmed/12345678", loaded(loading));
        // The trailing slash is dropped, so the loaded address ends at the id.
        loading.checkType("https://www.ncbi.nlm.nih.gov/pubmed/23456789/");
        assertEquals("https://sci-hub.tw/https://www.ncbi.nlm.nih.gov/pubmed/23456789", loaded(loading));
        loading.checkType("https://www.ncbi.nlm.nih.gov/pubmed/?term=cancer");
        // A PubMed search link carries no id, so the last loaded address stays the previous one.
        assertEquals("https://sci-hub.tw/https://www.ncbi.nlm.nih.gov/pubmed/23456789", loaded(loading));
        for (String invalid : new String[]{"nature", ""}) {
            loading.checkType(invalid);
            assertEquals(View.GONE, loading.sciHubWebView.getVisibility());
            assertEquals(View.GONE, loading.findViewById(R.id.loadingCircle).getVisibility());
            // Rejected input, even an empty string, hides the WebView and spinner and shows the
            // input followed by the not-valid text.
            assertEquals(invalid + loading.getString(R.string.not_valid_input_text), ((TextView) loading.findViewById(R.id.loadingTextView)).getText().toString());
        }
    }

    @Test
    public void downloadIsSavedInTheDocumentsFolder() {
        LoadingScreen loading = lookUp("10.1038/nature12373");
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Calls the WebView's download listener directly, as a page would. Here paper.pdf, the
        // last segment of the URL, ends the destination path.
        shadowOf(loading.sciHubWebView).getDownloadListener().onDownloadStart("https://mirror.example/downloads/paper.pdf", "Android", "", "application/pdf", 1000);
        DownloadManager downloads = (DownloadManager) loading.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        String destination = shadowOf(shadowOf(downloads).getRequest(0)).getDestination().getPath();
        assertTrue(destination, destination.endsWith("/Documents/SciHub/paper.pdf"));
        assertEquals(loading.getString(R.string.downloading_text), ShadowToast.getTextOfLatestToast());
        // After queuing the download, the screen finishes itself.
        assertTrue(loading.isFinishing());
    }

    @Test
    public void nonPersonalizedAdThenPaperAfterThreeSecondsStaysAfterClose() {
        preferences.edit().putString("settings_relevantAds_list", "NON_PERSONALIZED").commit();
        LoadingScreen loading = lookUp("10.1038/nature12373");
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("non-personalised"));
        // With the ad dialog still open, nothing has loaded at two seconds; the mirror page loads
        // at three.
        passSeconds(2);
        assertNull(loaded(loading));
        passSeconds(1);
        assertEquals("https://sci-hub.tw/10.1038/nature12373", loaded(loading));
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Closing the ad leaves the loaded page in place instead of finishing the screen.
        assertFalse(loading.isFinishing());
        assertEquals("https://sci-hub.tw/10.1038/nature12373", loaded(loading));
    }

    @Test
    public void thirdClosedAdOffersToRemoveAds() {
        LoadingScreen loading = null;
        // Each pass starts a new LoadingScreen and closes its ad, so the count of closed ads
        // carries over between screens. After the third, the latest dialog offers ad removal.
        for (int closed = 1; closed <= 3; closed++) {
            loading = lookUp("10.1038/nature12373");
            click(dialog(), AlertDialog.BUTTON_POSITIVE);
        }
        passSeconds(3);
        assertFalse(loading.isFinishing());
        assertEquals(loading.getString(R.string.loading_want_remove_ads_text), shadowOf(dialog()).getMessage().toString());
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        next(loading, Buy.class);
    }

    @Test
    public void storedValueThatIsNoValidCodeKeepsTheAds() {
        // 91 is non-zero but no multiple of 13*7*17, so the code is rejected and the ad dialog
        // still holds back the page.
        preferences.edit().putString("removedAds", String.valueOf(13 * 7)).commit();
        LoadingScreen loading = lookUp("10.1038/nature12373");
        assertTrue(dialog().isShowing());
        assertNull(loaded(loading));
    }
}
