/*
 * Runs ManagerActivity under Robolectric with a documents provider serving a temporary Books
 * folder, so picker answers are real document URIs. Each test launches the activity and drives it
 * by clicking views and answering system pickers through answer. It then checks views, the
 * LocalStore and the pair state. That state is read from the session PairConnectionProvider
 * returns for this device paired with itself. The rows and row helpers find list entries by the
 * text in recentFileNameView, so lookups by name expect names to be unique within a list.
 */
package top.caravan.ui.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import top.caravan.R;
import top.caravan.TestFiles;
import top.caravan.TestPairs;
import top.caravan.core.LocalStore;
import top.caravan.core.PairConnectionProvider;
import top.caravan.core.Protocol;
import top.caravan.stubs.FolderDocumentsProvider;
import top.caravan.ui.PairingScannerActivity;
import top.caravan.ui.ViewerActivity;
import top.caravan.ui.viewer.AnnotationStorage;

/** Jobs of the manager screen on one device (self-pair), through the real activity. */
@RunWith(RobolectricTestRunner.class)
public class ManagerActivityTest {
    /**
     * Authority registered for the test provider in setUp; every document and tree URI built here
     * uses it.
     */
    private static final String AUTHORITY = "top.caravan.test.documents";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    /**
     * Values the test writes here before launch, such as recent files and start modes, are
     * expected to be seen by the activity.
     */
    private LocalStore store;
    /**
     * Root folder that pdf writes into and that the library test picks as its tree.
     */
    private File books;
    /**
     * Kept so tests can pause and resume, or destroy and relaunch, the same activity.
     */
    private ActivityController<ManagerActivity> controller;
    private ManagerActivity activity;

    @Before
    public void setUp() throws IOException {
        // Must be registered before URIs for this authority are built or resolved by the activity.
        Robolectric.setupContentProvider(FolderDocumentsProvider.class, AUTHORITY);
        app = RuntimeEnvironment.getApplication();
        store = new LocalStore(app);
        books = temp.newFolder("Books");
    }

    @Test
    public void launchShowsThisDevicePairCardOpenTileAndThreeTabs() {
        launch();
        View left = view(R.id.leftDeviceCard);
        assertEquals(View.VISIBLE, left.getVisibility());
        // The left card stands for this device: number 1, its stored name, and the current-device
        // chip.
        assertEquals("1", text(left, R.id.deviceNumberView));
        assertEquals(store.getDeviceName(), text(left, R.id.deviceTitleView));
        assertEquals(View.VISIBLE, left.findViewById(R.id.deviceCurrentChipView).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.rightPlusCard).getVisibility());
        assertEquals(app.getString(R.string.manager_action_open), text(view(R.id.openFileAction), R.id.actionTileLabelView));
        assertEquals(View.VISIBLE, view(R.id.openFileAction).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.selectLibraryAction).getVisibility());
        // The favourite and export tiles stay hidden while no file is open.
        assertEquals(View.GONE, view(R.id.favoriteFileAction).getVisibility());
        assertEquals(View.GONE, view(R.id.exportAnnotationsAction).getVisibility());
        TabLayout tabs = view(R.id.filesTabLayout);
        assertEquals(3, tabs.getTabCount());
        assertEquals(List.of(app.getString(R.string.manager_tab_recent), app.getString(R.string.manager_tab_favorites),
                app.getString(R.string.manager_tab_library)), tabTexts(tabs));
        // With no recent files the library tab opens first and says that no folder is chosen.
        assertEquals(2, tabs.getSelectedTabPosition());
        assertEquals(View.VISIBLE, view(R.id.libraryFilesScrollView).getVisibility());
        assertEquals(View.GONE, view(R.id.recentFilesScrollView).getVisibility());
        assertEquals(app.getString(R.string.manager_library_missing), text(R.id.libraryFilesEmptyView));
        // The plus card starts the pairing scanner for a result.
        click(R.id.rightPlusCard);
        assertEquals(PairingScannerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void openingPdfRequestsItForThePairAndStartsViewer() throws IOException {
        launch();
        Intent request = openViaPicker(pdf("Doc.pdf"));
        // The open-document request asks for PDFs only.
        assertEquals("application/pdf", request.getType());
        Protocol.PairState state = pairState();
        assertEquals("Doc.pdf", state.requestedFileName());
        // In the self-pair the single device reports the file ready, and viewing becomes active.
        assertEquals(Protocol.RequestedFileState.READY, state.devices().get(0).requestedFileState());
        assertTrue(state.viewer().active());
        assertEquals("Doc.pdf", text(R.id.currentFileActionView));
        // Opening a file also adds it to the recent list.
        assertEquals(List.of("Doc.pdf"), rows(R.id.recentFilesListView));
        assertViewerStarted();
    }

    @Test
    public void recentEntryReopensAndIsRemoved() throws IOException {
        // b.pdf is remembered last and so listed first; with recent files present, the recent tab
        // is selected at launch.
        store.rememberRecentFile("a.pdf", pdf("a.pdf"));
        store.rememberRecentFile("b.pdf", pdf("b.pdf"));
        launch();
        assertEquals(0, ((TabLayout) view(R.id.filesTabLayout)).getSelectedTabPosition());
        assertEquals(List.of("b.pdf", "a.pdf"), rows(R.id.recentFilesListView));
        row(R.id.recentFilesListView, "a.pdf").performClick();
        idle();
        assertEquals("a.pdf", pairState().requestedFileName());
        // Reopening a.pdf moves it to the top of the recent list.
        assertEquals(List.of("a.pdf", "b.pdf"), rows(R.id.recentFilesListView));
        assertViewerStarted();
        // The row's remove view drops the entry from both the list and the store.
        row(R.id.recentFilesListView, "b.pdf").findViewById(R.id.recentFileRemoveView).performClick();
        idle();
        assertEquals(List.of("a.pdf"), rows(R.id.recentFilesListView));
        assertEquals(1, store.getRecentFiles().size());
    }

    @Test
    public void favouriteTogglesListsReopensAndIsRemoved() throws IOException {
        launch();
        Uri other = pdf("other.pdf");
        openViaPicker(pdf("doc.pdf"));
        assertEquals(View.VISIBLE, view(R.id.favoriteFileAction).getVisibility());
        assertFavouriteTile(false);
        // Three clicks (add, remove, add) leave doc.pdf a favourite for the tab checks below.
        click(R.id.favoriteFileAction);
        assertFavouriteTile(true);
        click(R.id.favoriteFileAction);
        assertFavouriteTile(false);
        click(R.id.favoriteFileAction);
        ((TabLayout) view(R.id.filesTabLayout)).getTabAt(1).select();
        idle();
        assertEquals(View.VISIBLE, view(R.id.favoritesPanel).getVisibility());
        assertEquals(List.of("doc.pdf"), rows(R.id.favoriteFilesListView));
        // Opening other.pdf turns the tile inactive, since that file is not a favourite.
        openViaPicker(other);
        assertFavouriteTile(false);
        // Clicking the favourite row reopens doc.pdf, and the tile turns active again.
        row(R.id.favoriteFilesListView, "doc.pdf").performClick();
        idle();
        assertEquals("doc.pdf", pairState().requestedFileName());
        assertFavouriteTile(true);
        // Favourite rows reuse the remove view id of recent rows.
        row(R.id.favoriteFilesListView, "doc.pdf").findViewById(R.id.recentFileRemoveView).performClick();
        idle();
        assertEquals(List.of(), rows(R.id.favoriteFilesListView));
        assertEquals(View.VISIBLE, view(R.id.favoriteFilesEmptyView).getVisibility());
        assertFavouriteTile(false);
    }

    @Test
    public void libraryListsFoldersThenPdfsBrowsesAndOpens() throws IOException {
        // alpha holds one PDF and Zeta is empty; the three PDFs differ in letter case, and
        // notes.txt must be left out of the list.
        TestFiles.writePdf(new File(books, "alpha"), "inner.pdf", 1);
        new File(books, "Zeta").mkdirs();
        pdf("b.pdf");
        pdf("C.PDF");
        pdf("A.pdf");
        Files.writeString(new File(books, "notes.txt").toPath(), "not a pdf");
        launch();
        // Built from the Books folder path, the same way pdf builds document URIs.
        Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, books.getPath());
        click(R.id.selectLibraryAction);
        answer(Intent.ACTION_OPEN_DOCUMENT_TREE, tree);
        assertEquals(tree, store.getCurrentLibraryUri());
        // Once a library is chosen, its select tile hides.
        assertEquals(View.GONE, view(R.id.selectLibraryAction).getVisibility());
        // Folders come first, then PDFs, each group sorted ignoring case (alpha before Zeta, A
        // before b before C); notes.txt is omitted.
        List<String> top = List.of("alpha", "Zeta", "A.pdf", "b.pdf", "C.PDF");
        assertEquals(top, rows(R.id.libraryFilesListView));
        assertEquals(View.GONE, view(R.id.libraryFilesEmptyView).getVisibility());
        openRow("alpha");
        // Inside a subfolder a ".." row leads back up.
        assertEquals(List.of("..", "inner.pdf"), rows(R.id.libraryFilesListView));
        openRow("..");
        assertEquals(top, rows(R.id.libraryFilesListView));
        openRow("alpha");
        openRow("inner.pdf");
        // The requested name is the path relative to the library root, while the tile shows only
        // the file name.
        assertEquals("alpha/inner.pdf", pairState().requestedFileName());
        assertEquals("inner.pdf", text(R.id.currentFileActionView));
        assertViewerStarted();
    }

    @Test
    public void exportSaysNothingToExportThenWritesSavedPagesAsJson() throws Exception {
        launch();
        openViaPicker(pdf("doc.pdf"));
        assertEquals(View.GONE, view(R.id.exportAnnotationsAction).getVisibility());
        // performClick also runs on the hidden tile and gives the nothing-to-export toast. The
        // viewer start checked next comes from opening the file above.
        click(R.id.exportAnnotationsAction);
        assertEquals(app.getString(R.string.viewer_annotation_export_missing), ShadowToast.getTextOfLatestToast());
        assertViewerStarted();

        // An 8 by 8 red overlay saved for page 2, under the file's requested URI, is what the
        // export should contain.
        Bitmap page = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.RED);
        new AnnotationStorage(app).savePageOverlay(store.getRequestedFileUri("doc.pdf").toString(), 2, page);
        // Pause and resume make the activity check saved annotations again, so the export tile
        // appears.
        controller.pause().resume();
        idle();
        assertEquals(View.VISIBLE, view(R.id.exportAnnotationsAction).getVisibility());
        click(R.id.exportAnnotationsAction);
        File out = temp.newFile("out.json");
        // Answering with a file URI lets the test read the written JSON back from disk.
        Intent request = answer(Intent.ACTION_CREATE_DOCUMENT, Uri.fromFile(out));
        assertEquals("application/json", request.getType());
        // The suggested title replaces .pdf with .caravan-annotations.json.
        assertEquals("doc.caravan-annotations.json", request.getStringExtra(Intent.EXTRA_TITLE));
        JSONObject json = new JSONObject(Files.readString(out.toPath()));
        assertEquals("doc.pdf", json.getString("requestedFileName"));
        JSONArray pages = json.getJSONArray("pages");
        assertEquals(1, pages.length());
        assertEquals(2, pages.getJSONObject(0).getInt("pageIndex"));
        // The base64 page must decode to the same PNG bytes the store exports for that file.
        assertTrue(Arrays.equals(store.exportRequestedFileAnnotations("doc.pdf").pages().get(0).pngBytes(),
                Base64.getDecoder().decode(pages.getJSONObject(0).getString("pngBase64"))));
        assertEquals(app.getString(R.string.viewer_annotation_export_success), ShadowToast.getTextOfLatestToast());

        // Another library chosen in settings leaves no current file: both file tiles hide.
        store.setCurrentLibraryUri(DocumentsContract.buildTreeDocumentUri(AUTHORITY, temp.newFolder("Other").getPath()));
        store.clearCurrentRequestedFile();
        controller.pause().resume();
        idle();
        assertEquals(View.GONE, view(R.id.favoriteFileAction).getVisibility());
        assertEquals(View.GONE, view(R.id.exportAnnotationsAction).getVisibility());
    }

    @Test
    public void expandedSheetIsCompactAndSheetAndTabChoicesAreRemembered() {
        // With both modes set to LAST_USED, the sheet state and the selected tab should survive a
        // relaunch.
        store.setStartScreenMode(LocalStore.StartScreenMode.LAST_USED);
        store.setStartFilesMode(LocalStore.StartFilesMode.LAST_USED);
        launch();
        assertEquals(View.VISIBLE, view(R.id.managerFullBlock).getVisibility());
        assertEquals(View.GONE, view(R.id.devicesSummaryLayout).getVisibility());
        // Expanding the sheet switches to compact mode: the full block hides and the device
        // summary shows.
        setSheetState(BottomSheetBehavior.STATE_EXPANDED);
        assertCompact(true);
        assertEquals("1. " + store.getDeviceName(), text(view(R.id.firstDeviceChip), R.id.deviceChipLabelView));
        // With no peer, the second chip offers pairing.
        assertEquals("+ " + app.getString(R.string.pair_device_button), text(view(R.id.secondDeviceChip), R.id.deviceChipLabelView));
        ((TabLayout) view(R.id.filesTabLayout)).getTabAt(1).select();
        idle();
        // Full destroy, then a fresh activity, so anything kept must come from the store.
        controller.pause().stop().destroy();
        launch();
        assertCompact(true);
        assertEquals(1, ((TabLayout) view(R.id.filesTabLayout)).getSelectedTabPosition());
        assertEquals(View.VISIBLE, view(R.id.favoritesPanel).getVisibility());
        setSheetState(BottomSheetBehavior.STATE_COLLAPSED);
        assertCompact(false);
        // After the sheet collapses, the remembered start section is FULL.
        assertEquals(LocalStore.ManagerScreen.FULL, store.getDefaultStartSection());
    }

    @Test
    public void startViewingSetsDefaultPagingModeAndStartsViewing() throws IOException {
        launch();
        openViaPicker(pdf("doc.pdf"));
        assertViewerStarted();
        // Closing viewing through the shared session leaves the file chosen but the viewer
        // inactive, which shows the start-viewing tile.
        session().getConnection().closeViewing();
        idle();
        assertFalse(pairState().viewer().active());
        // Set after closing viewing, so that starting again uses DUPLICATE as the default paging
        // mode.
        store.setStartPagingMode(LocalStore.StartPagingMode.DUPLICATE);
        assertEquals(View.VISIBLE, view(R.id.startViewingAction).getVisibility());
        click(R.id.startViewingAction);
        assertTrue(pairState().viewer().active());
        assertEquals(Protocol.PagingMode.DUPLICATE, pairState().viewer().pagingMode());
        assertViewerStarted();
        store.setStartPagingMode(LocalStore.StartPagingMode.LAST_USED);
        // Under LAST_USED the default paging mode reports the one last used, DUPLICATE here.
        assertEquals(Protocol.PagingMode.DUPLICATE, store.getDefaultPagingMode());
    }

    private void launch() {
        // setup carries the activity through create, start, resume and visible; the idle
        // afterwards flushes posted work so the views are filled.
        controller = Robolectric.buildActivity(ManagerActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Writes a PDF into the Books folder and gives its document URI as the picker would. */
    private Uri pdf(String name) throws IOException {
        return DocumentsContract.buildDocumentUri(AUTHORITY, TestFiles.writePdf(books, name, 1).getPath());
    }

    /** Answers the pending system picker as the system would and returns its request. */
    private Intent answer(String action, Uri result) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, request.intent.getAction());
        // Delivers RESULT_OK with the URI as data, the same shape a system picker returns.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(result));
        idle();
        return request.intent;
    }

    private Intent openViaPicker(Uri uri) {
        click(R.id.openFileAction);
        return answer(Intent.ACTION_OPEN_DOCUMENT, uri);
    }

    private void assertViewerStarted() {
        // getNextStartedActivity consumes the queued start, so each call checks one new viewer
        // launch. The launch must target ViewerActivity with this device itself as the peer.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(store.getDeviceId(), ManagerIntents.getPeerDeviceId(started));
    }

    private void assertFavouriteTile(boolean active) {
        View tile = view(R.id.favoriteFileAction);
        assertEquals(app.getString(active ? R.string.manager_action_favorite_remove : R.string.manager_action_favorite_add),
                text(tile, R.id.actionTileLabelView));
        // The active state shows as a selected tile surface as well as the label.
        assertEquals(active, tile.findViewById(R.id.actionTileSurfaceView).isSelected());
    }

    private void assertCompact(boolean compact) {
        assertEquals(compact ? View.GONE : View.VISIBLE, view(R.id.managerFullBlock).getVisibility());
        assertEquals(compact ? View.VISIBLE : View.GONE, view(R.id.devicesSummaryLayout).getVisibility());
    }

    private void setSheetState(int state) {
        BottomSheetBehavior.from(view(R.id.filesSheet)).setState(state);
        // Advances one second of looper time so the sheet can settle and its state callbacks run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    private void openRow(String name) {
        row(R.id.libraryFilesListView, name).performClick();
        idle();
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        // Searches the whole window, not a single card.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private List<String> rows(int listId) {
        List<String> names = new ArrayList<>();
        ViewGroup list = view(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            // All three file lists use the same row layout, so one name view serves each.
            names.add(text(list.getChildAt(i), R.id.recentFileNameView));
        }
        return names;
    }

    private View row(int listId, String name) {
        ViewGroup list = view(listId);
        // A name that is missing gives index -1, and getChildAt then returns null, so a later
        // click throws.
        return list.getChildAt(rows(listId).indexOf(name));
    }

    private static List<String> tabTexts(TabLayout tabs) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            texts.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        return texts;
    }

    private PairConnectionProvider.Session session() {
        // Uses this device id for both ends, the self-pair the activity works with.
        return PairConnectionProvider.get(app, store.getDeviceId(), store.getDeviceId());
    }

    private Protocol.PairState pairState() {
        return TestPairs.state(session().getConnection());
    }
}
