/*
 * Drives the real manager settings screen under Robolectric, with a folder-backed documents
 * provider registered at a test authority. Each test clicks a row, answers whatever it opens, and
 * then checks two things: the value stored in LocalStore and the text the row shows. Choice rows
 * go through choose, which opens the row's popup menu, checks which entry carries the check mark
 * and picks another entry. value reads a row's value text. The library row is answered by
 * returning a tree URI as the picker's result, while the privacy, support and version rows are
 * checked for what they open or show.
 */
package top.caravan.ui.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import top.caravan.R;
import top.caravan.core.LocalStore;
import top.caravan.stubs.FolderDocumentsProvider;

/** Job 9: each settings row through the real settings screen. */
@RunWith(RobolectricTestRunner.class)
public class ManagerSettingsActivityTest {
    /**
     * Authority the folder documents provider is registered under in setUp; tree URIs built with
     * it point at folders inside temp.
     */
    private static final String AUTHORITY = "top.caravan.test.documents";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    private LocalStore store;
    private ManagerSettingsActivity activity;

    /**
     * The provider is registered before the activity is built, so any tree URI the screen resolves
     * can reach it. store is a separate LocalStore on the same application, and the assertions
     * read back through it what the activity saved.
     */
    @Before
    public void setUp() {
        Robolectric.setupContentProvider(FolderDocumentsProvider.class, AUTHORITY);
        app = RuntimeEnvironment.getApplication();
        store = new LocalStore(app);
        activity = Robolectric.buildActivity(ManagerSettingsActivity.class).setup().get();
        // Runs work posted to the main looper, so every row has its value before the first
        // assertion.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void choiceRowsStoreAndShowTheirValues() throws Exception {
        // With no library chosen yet, the library row shows the missing-library text.
        assertEquals(app.getString(R.string.manager_settings_library_value_missing), value(R.id.settingsLibraryItem));
        File books = temp.newFolder("Books");
        // The tree's document id is the folder's path, and the row is later expected to show just
        // the folder name "Books".
        Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, books.getPath());
        activity.findViewById(R.id.settingsLibraryItem).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.getAction());
        // Answers the tree picker with RESULT_OK and the tree URI, as the system picker would; the
        // activity must both store the URI and relabel the row.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals(tree, store.getCurrentLibraryUri());
        assertEquals("Books", value(R.id.settingsLibraryItem));

        // Example: on the paging-mode row, entry 1 is checked at first, and picking entry 2 stores
        // SHIFT and shows its label.
        choose(R.id.settingsPagingModeItem, 1, 2);
        assertEquals(LocalStore.StartPagingMode.SHIFT, store.getStartPagingMode());
        assertEquals(app.getString(R.string.scroll_mode_shift), value(R.id.settingsPagingModeItem));
        // Entry 0 is checked because auto-zoom starts off, and entry 1 turns it on.
        choose(R.id.settingsAutoZoomOnEditItem, 0, 1);
        assertTrue(store.isAutoZoomOnEditEnabled());
        assertEquals(app.getString(R.string.setting_value_on), value(R.id.settingsAutoZoomOnEditItem));
        choose(R.id.settingsStartSectionItem, 1, 2);
        assertEquals(LocalStore.ManagerScreen.COMPACT, store.getDefaultStartSection());
        assertEquals(app.getString(R.string.manager_bottom_compact), value(R.id.settingsStartSectionItem));
        // With no recent files the default tab is the library; the first choice is "last used".
        choose(R.id.settingsFilesTabItem, 3, 2);
        // Picking entry 2 stores FAVORITES as the default files tab.
        assertEquals(LocalStore.ManagerFilesTab.FAVORITES, store.getDefaultFilesTab());
        assertEquals(app.getString(R.string.manager_tab_favorites), value(R.id.settingsFilesTabItem));
    }

    @Test
    public void privacyOpensBrowserSupportFallsBackToDialogVersionIsShown() {
        // A view intent for the privacy URL; registering a resolver for exactly this intent makes
        // a browser available to the activity.
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.manager_settings_privacy_policy_url)));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Browse";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(browse, browser);
        activity.findViewById(R.id.settingsPrivacyPolicyItem).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(browse.getData(), started.getData());

        // No mail app here: the address is shown in a dialog instead.
        activity.findViewById(R.id.settingsSupportContactItem).performClick();
        // The support row's fallback dialog must be showing and carry the support address as its
        // message text.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.manager_settings_support_contact_email),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        View version = activity.findViewById(R.id.settingsAppVersionItem);
        // The version row is display-only: it shows the formatted version, is disabled and hides
        // its chevron.
        assertEquals(app.getString(R.string.manager_header_version, "1.0.464"), value(R.id.settingsAppVersionItem));
        assertFalse(version.isEnabled());
        assertEquals(View.GONE, version.findViewById(R.id.settingItemChevronView).getVisibility());
    }

    /** Opens a row's choice menu, checks which entry is marked as current and picks another. */
    private void choose(int rowId, int checkedIndex, int choiceIndex) {
        // Opening a row shows its choices in the application's latest popup window.
        activity.findViewById(rowId).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        TableLayout items = popup.getContentView().findViewById(R.id.managerAnchoredMenuItemsView);
        // Only the row at checkedIndex may show its check icon; every other row must be INVISIBLE
        // rather than GONE.
        for (int i = 0; i < items.getChildCount(); i++) {
            assertEquals(i == checkedIndex ? View.VISIBLE : View.INVISIBLE,
                    items.getChildAt(i).findViewById(R.id.managerChoiceItemCheckIconView).getVisibility());
        }
        items.getChildAt(choiceIndex).performClick();
        // Picking an entry must also dismiss the popup.
        assertFalse(popup.isShowing());
    }

    /**
     * Reads the value text view nested inside the row with the given id.
     */
    private String value(int rowId) {
        return ((TextView) activity.findViewById(rowId).findViewById(R.id.settingItemValueView)).getText().toString();
    }
}
