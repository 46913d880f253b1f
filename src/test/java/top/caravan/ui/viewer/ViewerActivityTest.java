/*
 * Drives the viewer under Robolectric the way a user would. Most tests write a PDF with a chosen
 * page count, let the manager pick it through its document picker, and build the viewer from the
 * intent the manager started. They then check views, page bitmaps and the pair's shared state.
 * Touch input is built as MotionEvents and sent to the document touch view, and each click or
 * gesture helper idles or advances the main looper so posted and delayed work runs before the next
 * assertion. The static helpers are shared with the two-device test, and the last two tests call
 * the navigation rules and annotation storage without any activity.
 */
package top.caravan.ui.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

import top.caravan.R;
import top.caravan.TestFiles;
import top.caravan.TestPairs;
import top.caravan.core.AnnotationBundle;
import top.caravan.core.LocalStore;
import top.caravan.core.PairConnectionProvider;
import top.caravan.core.Protocol;
import top.caravan.ui.ViewerActivity;
import top.caravan.ui.manager.ManagerActivity;

/** The viewer's jobs on one self-paired device, opened as the manager opens it; rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ViewerActivityTest {
    /**
     * The colour the tests expect after choosing the third entry (index 2) of the colour menu;
     * strokes are checked by exact ARGB match against it.
     */
    private static final int GREEN = 0xFF2F8F5B;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open() and pairing helpers; closeButtonOrBackClosesViewing brings this same manager
     * back to start a second viewer.
     */
    private ActivityController<ManagerActivity> manager;

    @Test
    public void openShowsFirstPageOfTheRequestedFile() throws Exception {
        ViewerActivity viewer = open(3).get();
        assertEquals("1 / 3", text(viewer, R.id.pageIndicatorView));
        assertEquals("Guide.pdf", text(viewer, R.id.viewerFileNameView));
        // The meta text is filled in even though the single-device layout hides it.
        assertEquals("Block - 1/1", text(viewer, R.id.viewerMetaView));
        // With one device the meta line and the reorder button stay hidden.
        assertEquals(View.GONE, viewer.findViewById(R.id.viewerMetaView).getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.reorderButton).getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.noPagePlaceholderHost).getVisibility());
        // The rendered page bitmap is checked at full resolution, independent of how the view
        // scales it on screen.
        Bitmap page = pageBitmap(viewer);
        assertEquals(1190, page.getWidth());
        // The first page's filled box (PDF points 50..250 x 50..350) is drawn, its corner stays white.
        assertEquals(0xFF003399, page.getPixel(300, 1000));
        assertEquals(0xFFFFFFFF, page.getPixel(1100, 100));
    }

    @Test
    public void openFailedToastsAndCloses() throws Exception {
        // The file is deleted after the picker returns it, so the viewer's attempt to open it must
        // fail.
        File pdf = TestFiles.writePdf(app.getFilesDir(), "Guide.pdf", 2);
        manager = Robolectric.buildActivity(ManagerActivity.class).setup();
        pick(manager.get(), pdf);
        assertTrue(pdf.delete());
        String expected;
        // The expected toast is worked out from the same content resolver call: the exception's
        // own message if it has one, otherwise the app's fallback string.
        try {
            app.getContentResolver().openFileDescriptor(Uri.fromFile(pdf), "r");
            throw new AssertionError("opened a deleted file");
        } catch (IOException exception) {
            expected = exception.getMessage() == null ? app.getString(R.string.document_open_failed) : exception.getMessage();
        }
        ViewerActivity viewer = startViewer(manager).get();
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void navigateThroughButtonsMenuAndGestures() throws Exception {
        ViewerActivity viewer = open(5).get();
        View touch = viewer.findViewById(R.id.documentTouchView);
        // anchorPage in the shared state is zero-based, so the second page shown as "2 / 5" is
        // anchor 1.
        click(viewer, R.id.nextButton);
        assertEquals("2 / 5", text(viewer, R.id.pageIndicatorView));
        assertEquals(1, selfState().viewer().anchorPage());
        click(viewer, R.id.previousButton);
        assertEquals("1 / 5", text(viewer, R.id.pageIndicatorView));
        click(viewer, R.id.lastButton);
        assertEquals("5 / 5", text(viewer, R.id.pageIndicatorView));
        assertEquals(4, selfState().viewer().anchorPage());
        // On the last page the next button is made invisible rather than gone, so the layout does
        // not shift.
        assertEquals(View.INVISIBLE, viewer.findViewById(R.id.nextButton).getVisibility());
        click(viewer, R.id.firstButton);
        assertEquals("1 / 5", text(viewer, R.id.pageIndicatorView));
        assertEquals(View.INVISIBLE, viewer.findViewById(R.id.previousButton).getVisibility());

        // The page indicator opens a page menu; index 2 jumps to the third page.
        click(viewer, R.id.pageIndicatorView);
        chooseMenuItem(2);
        assertEquals("3 / 5", text(viewer, R.id.pageIndicatorView));

        // A leftward swipe (x 250 to 50) turns forward, a rightward one turns back.
        drag(touch, 250, 200, 50, 200);
        assertEquals("4 / 5", text(viewer, R.id.pageIndicatorView));
        drag(touch, 50, 200, 250, 200);
        assertEquals("3 / 5", text(viewer, R.id.pageIndicatorView));
        assertEquals(2, selfState().viewer().anchorPage());

        // A tap with controls shown hides them; with them hidden a tap turns the page, a double tap
        // goes back, and a vertical swipe shows them again.
        tap(touch, 150, 200);
        assertFalse(selfState().viewer().controlsVisible());
        assertEquals(View.GONE, viewer.findViewById(R.id.bottomControlsPanel).getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.topControlsPanel).getVisibility());
        // With controls hidden a single tap turns forward only after the double-tap timeout
        // passes, since until then it may still be the first half of a double tap.
        tap(touch, 150, 200);
        idleFor(ViewConfiguration.getDoubleTapTimeout() + 50);
        assertEquals("4 / 5", text(viewer, R.id.pageIndicatorView));
        // Two taps inside the timeout count as one double tap: the page goes back from 4 to 3 and
        // the first tap does not also turn forward.
        tap(touch, 150, 200);
        tap(touch, 150, 200);
        assertEquals("3 / 5", text(viewer, R.id.pageIndicatorView));
        // An upward swipe (y 350 to 100) brings the controls back without turning the page.
        drag(touch, 150, 350, 150, 100);
        assertTrue(selfState().viewer().controlsVisible());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.bottomControlsPanel).getVisibility());
        assertEquals("3 / 5", text(viewer, R.id.pageIndicatorView));
    }

    @Test
    public void zoomByLongPressOrPinchAndPanWhileZoomed() throws Exception {
        ViewerActivity viewer = open(2).get();
        View touch = viewer.findViewById(R.id.documentTouchView);
        View host = viewer.findViewById(R.id.pageContentHost);
        // The pressed point (100, 100), at (108, 120) of the viewport, moves to its centre (160, 235).
        longPress(touch, 100, 100);
        assertEquals(4f, host.getScaleX(), 0f);
        assertEquals(208f, host.getTranslationX(), 0.5f);
        assertEquals(460f, host.getTranslationY(), 0.5f);
        // A one-finger drag while zoomed pans by the finger's travel: +30 in x and +20 in y, from
        // (208, 460) to (238, 480).
        drag(touch, 100, 100, 130, 120);
        assertEquals(238f, host.getTranslationX(), 0.5f);
        assertEquals(480f, host.getTranslationY(), 0.5f);
        // A pan stops where the page edge meets the viewport: (304 * 4 - 320) / 2 = 448.
        drag(touch, 0, 100, 600, 100);
        assertEquals(448f, host.getTranslationX(), 0.5f);
        // Zoom survives a page turn.
        click(viewer, R.id.nextButton);
        assertEquals("2 / 2", text(viewer, R.id.pageIndicatorView));
        assertEquals(4f, host.getScaleX(), 0f);
        // A long press while zoomed returns to scale 1 and clears the translation.
        longPress(touch, 152, 215);
        assertEquals(1f, host.getScaleX(), 0f);
        assertEquals(0f, host.getTranslationX(), 0f);

        // A pinch keeps the page point under the fingers' focus (100, 100) there.
        touch(touch, MotionEvent.ACTION_DOWN, 50, 100);
        // The second finger's pointer index goes in the action's pointer-index bits; both pointers
        // start 100 px apart around x 100.
        touch(touch, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 100, 150, 100);
        touch(touch, MotionEvent.ACTION_MOVE, 50, 100, 150, 100);
        // Spreading the fingers from 100 to 200 px apart doubles the scale.
        touch(touch, MotionEvent.ACTION_MOVE, 0, 100, 200, 100);
        assertEquals(2f, host.getScaleX(), 0.01f);
        assertEquals(52f, host.getTranslationX(), 0.5f);
        assertEquals(115f, host.getTranslationY(), 0.5f);
        // A 600 px spread would be six times the start, yet the scale stops at 4.
        touch(touch, MotionEvent.ACTION_MOVE, -200, 100, 400, 100);
        assertEquals(4f, host.getScaleX(), 0f);
        assertEquals(156f, host.getTranslationX(), 0.5f);
        assertEquals(345f, host.getTranslationY(), 0.5f);
        touch(touch, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), -200, 100, 400, 100);
        // Lifting the fingers after a pinch must not be taken as a swipe or tap that turns the
        // page.
        touch(touch, MotionEvent.ACTION_UP, -200, 100);
        idle();
        assertEquals("2 / 2", text(viewer, R.id.pageIndicatorView));
    }

    @Test
    public void annotateSaveAndCancel() throws Exception {
        ViewerActivity viewer = open(2).get();
        View touch = viewer.findViewById(R.id.documentTouchView);
        AnnotationOverlayView overlay = viewer.findViewById(R.id.annotationOverlayView);
        // Entering edit swaps the viewing controls for the edit and tool panels.
        click(viewer, R.id.editButton);
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.topEditControlsPanel).getVisibility());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.annotationToolsPanel).getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.bottomControlsPanel).getVisibility());
        click(viewer, R.id.colorButton);
        chooseMenuItem(2);
        // A second tap on the active pen opens its sizes.
        click(viewer, R.id.penToolButton);
        chooseMenuItem(2);

        // Touch (150, 100) on the 304 x 430 page lands at (587, 392) of the 1190 x 1682 overlay.
        drag(touch, 60, 100, 240, 100);
        assertEquals(GREEN, overlay.getOverlayBitmap().getPixel(587, 392));
        // Thick is 1.5 times the 4 px pen.
        assertEquals(6, opaqueRun(overlay.getOverlayBitmap(), 587, 370, 414));
        // Undo and redo work on whole strokes: the pixel goes fully transparent (0) and then back
        // to the exact colour.
        click(viewer, R.id.undoButton);
        assertEquals(0, overlay.getOverlayBitmap().getPixel(587, 392));
        click(viewer, R.id.redoButton);
        assertEquals(GREEN, overlay.getOverlayBitmap().getPixel(587, 392));

        click(viewer, R.id.eraserToolButton);
        // The eraser crosses x 150 only, so the stroke's part at touch x 80, overlay x 313 (80 *
        // 1190 / 304), stays.
        drag(touch, 140, 60, 160, 140);
        assertEquals(0, overlay.getOverlayBitmap().getPixel(587, 392));
        assertEquals(GREEN, overlay.getOverlayBitmap().getPixel(313, 392));

        // The first tap switches to the text tool, the second on the now active tool opens its
        // size menu.
        click(viewer, R.id.textToolButton);
        click(viewer, R.id.textToolButton);
        chooseMenuItem(2);
        // The tap at (40, 300) places the editor at about overlay (157, 1174), inside the 150..450
        // x 1170..1280 box counted below.
        tap(touch, 40, 300);
        EditText editor = viewer.findViewById(R.id.annotationTextEditorView);
        assertEquals(View.VISIBLE, editor.getVisibility());
        // Large text is 1.35 times 4 % of the page height.
        assertEquals(1682 * 0.04f * 1.35f, editor.getTextSize(), 0.01f);
        editor.setText("Hello");
        // Switching tools commits the typed text to the overlay and hides the editor.
        click(viewer, R.id.penToolButton);
        assertEquals(View.GONE, editor.getVisibility());
        assertTrue(countColor(overlay.getOverlayBitmap(), GREEN, 150, 1170, 450, 1280) > 50);

        // The move tool pans a zoomed page and draws nothing.
        click(viewer, R.id.moveToolButton);
        longPress(touch, 152, 215);
        View host = viewer.findViewById(R.id.pageContentHost);
        assertEquals(4f, host.getScaleX(), 0f);
        // An immutable copy taken before the pan proves the move tool drew nothing, and later that
        // undo restores the overlay exactly.
        Bitmap before = overlay.getOverlayBitmap().copy(Bitmap.Config.ARGB_8888, false);
        drag(touch, 100, 100, 140, 100);
        assertEquals(40f, host.getTranslationX(), 0.5f);
        assertTrue(before.sameAs(overlay.getOverlayBitmap()));
        // On the zoomed, panned page a pen stroke lands where the finger is: touch x 192 maps to
        // page x 152 + (200 - 160 - 40) / 4, overlay x 595.
        click(viewer, R.id.penToolButton);
        drag(touch, 172, 215, 212, 215);
        assertTrue(overlay.getOverlayBitmap().getPixel(595, 841) >>> 24 > 0);
        // Zoom divides the 40 px finger travel by 4, so the stroke ends well short of overlay x
        // 640; unzoomed it would have run far past it.
        assertEquals(0, overlay.getOverlayBitmap().getPixel(640, 841));
        click(viewer, R.id.undoButton);
        assertTrue(before.sameAs(overlay.getOverlayBitmap()));
        click(viewer, R.id.moveToolButton);
        longPress(touch, 152, 215);
        assertEquals(1f, host.getScaleX(), 0f);

        // Clear is itself undoable: the undo right after it brings back every earlier stroke
        // before saving.
        click(viewer, R.id.clearAnnotationButton);
        Bitmap cleared = overlay.getOverlayBitmap();
        assertEquals(0, countColor(cleared, GREEN, 0, 0, cleared.getWidth(), cleared.getHeight()));
        click(viewer, R.id.undoButton);
        click(viewer, R.id.saveAnnotationButton);
        assertEquals(View.GONE, viewer.findViewById(R.id.topEditControlsPanel).getVisibility());
        // Saving writes the overlay as a PNG whose size and state are published as the device's
        // annotation info in the shared pair state.
        File png = savedPage(0);
        Bitmap saved = BitmapFactory.decodeFile(png.getPath());
        assertEquals(GREEN, saved.getPixel(313, 392));
        assertTrue(countColor(saved, GREEN, 150, 1170, 450, 1280) > 50);
        Protocol.AnnotationInfo info = new LocalStore(app).getRequestedFileAnnotationInfo("Guide.pdf");
        assertTrue(info.hasAnnotations());
        assertEquals(png.length(), info.byteSize());
        assertEquals(info, selfState().devices().get(0).annotationInfo());
        assertEquals(Protocol.RequestedFileState.READY, selfState().devices().get(0).requestedFileState());

        click(viewer, R.id.editButton);
        click(viewer, R.id.penToolButton);
        // This stroke sits at touch y 30, apart from the saved marks, so cancel can be seen to
        // drop only unsaved work.
        drag(touch, 60, 30, 240, 30);
        assertEquals(GREEN, overlay.getOverlayBitmap().getPixel(587, 117));
        click(viewer, R.id.cancelAnnotationButton);
        assertEquals(View.GONE, viewer.findViewById(R.id.topEditControlsPanel).getVisibility());
        assertEquals(0, overlay.getOverlayBitmap().getPixel(587, 117));
        assertEquals(GREEN, overlay.getOverlayBitmap().getPixel(313, 392));
        // Cancel leaves the stored annotation info as it was at the last save.
        assertEquals(info, new LocalStore(app).getRequestedFileAnnotationInfo("Guide.pdf"));
    }

    @Test
    public void closeButtonOrBackClosesViewing() throws Exception {
        ActivityController<ViewerActivity> first = open(2);
        click(first.get(), R.id.closeViewerButton);
        assertFalse(selfState().viewer().active());
        assertTrue(first.get().isFinishing());
        // The first viewer is torn down fully before the manager returns, so only the second
        // viewer is live.
        first.pause().stop().destroy();

        manager.restart().resume();
        idle();
        // Viewing is started again from the manager's own action rather than by picking the file
        // anew.
        click(manager.get(), R.id.startViewingAction);
        ViewerActivity second = startViewer(manager).get();
        assertTrue(selfState().viewer().active());
        // Back first leaves an edit, then closes.
        click(second, R.id.editButton);
        second.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertEquals(View.GONE, second.findViewById(R.id.topEditControlsPanel).getVisibility());
        assertTrue(selfState().viewer().active());
        second.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertFalse(selfState().viewer().active());
        assertTrue(second.isFinishing());
    }

    @Test
    @Config(qualifiers = "w800dp-h400dp-land")
    public void wideScreenShowsTwoPagesSideBySide() throws Exception {
        ViewerActivity viewer = open(3).get();
        assertEquals("1-2 / 3", text(viewer, R.id.pageIndicatorView));
        // Side by side, the two pages are drawn into one bitmap wider than two single pages of
        // 1190 px.
        assertTrue(pageBitmap(viewer).getWidth() > 2 * 1190);
        assertEquals(View.GONE, viewer.findViewById(R.id.annotationOverlayView).getVisibility());
        // The page background and overlay are only set up for single-page editing.
        assertNull(viewer.findViewById(R.id.pageContentHost).getBackground());
        View host = viewer.findViewById(R.id.pageContentHost);
        assertTrue(host.getWidth() > host.getHeight());
        // Editing always happens on a single page.
        click(viewer, R.id.editButton);
        assertEquals("1 / 3", text(viewer, R.id.pageIndicatorView));
        assertEquals(1190, pageBitmap(viewer).getWidth());
        assertNotNull(viewer.findViewById(R.id.pageContentHost).getBackground());
        click(viewer, R.id.cancelAnnotationButton);
        assertEquals("1-2 / 3", text(viewer, R.id.pageIndicatorView));
        // From the pair "1-2" the next button steps two pages to anchor 2, the last page alone.
        click(viewer, R.id.nextButton);
        assertEquals("3 / 3", text(viewer, R.id.pageIndicatorView));
        assertEquals(2, selfState().viewer().anchorPage());
    }

    @Test
    public void navigationRules() {
        Protocol.PagingMode block = Protocol.PagingMode.BLOCK;
        Protocol.PagingMode shift = Protocol.PagingMode.SHIFT;
        Protocol.PagingMode duplicate = Protocol.PagingMode.DUPLICATE;
        // The last block of 5 pages on two devices starts at page index 4; shift keeps both filled.
        assertEquals(4, ViewerNavigation.getLastAnchor(block, 2, 5));
        assertEquals(4, ViewerNavigation.getLastAnchor(block, 2, 6));
        assertEquals(3, ViewerNavigation.getLastAnchor(shift, 2, 5));
        assertEquals(4, ViewerNavigation.getLastAnchor(duplicate, 2, 5));
        // Zero devices and a page count below the device count both give anchor 0, never a
        // negative anchor.
        assertEquals(0, ViewerNavigation.getLastAnchor(block, 0, 5));
        assertEquals(0, ViewerNavigation.getLastAnchor(shift, 2, 1));
        assertEquals(2, ViewerNavigation.getStep(block, 2));
        assertEquals(1, ViewerNavigation.getStep(shift, 2));
        assertEquals(1, ViewerNavigation.getStep(duplicate, 2));
        // Shift adds the device index to the anchor (4 + 1 = 5); duplicate gives every device the
        // anchor itself.
        assertEquals(5, ViewerNavigation.getPageIndex(shift, 4, 1));
        assertEquals(4, ViewerNavigation.getPageIndex(duplicate, 4, 1));
        List<Protocol.DeviceState> devices = List.of(
                new Protocol.DeviceState("a", "A", Protocol.RequestedFileState.READY, null),
                new Protocol.DeviceState("b", "B", Protocol.RequestedFileState.READY, null));
        assertEquals(1, ViewerNavigation.findCurrentDeviceIndex(devices, "b"));
        // A device id not in the list gives -1.
        assertEquals(-1, ViewerNavigation.findCurrentDeviceIndex(devices, "c"));
    }

    @Test
    public void storageSavesLoadsAndMovesPagesIntact() throws Exception {
        AnnotationStorage storage = new AnnotationStorage(app);
        // Nothing saved yet: loading returns null and the document reports no annotations.
        assertNull(storage.loadPageOverlay("doc-a", 0));
        assertFalse(storage.hasAnnotations("doc-a"));
        Bitmap mark = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        mark.setPixel(3, 4, GREEN);
        // Pages are kept per document id and page index, so page 2 of doc-a is not visible under
        // doc-b.
        storage.savePageOverlay("doc-a", 2, mark);
        assertEquals(GREEN, storage.loadPageOverlay("doc-a", 2).getPixel(3, 4));
        assertNull(storage.loadPageOverlay("doc-b", 2));
        AnnotationBundle bundle = storage.exportDocument("doc-a");
        assertTrue(bundle.annotationInfo().hasAnnotations());
        // The export lists only pages that have an overlay, here just index 2.
        assertEquals(2, bundle.pages().get(0).pageIndex());

        // The same image on another page is other content.
        storage.savePageOverlay("doc-b", 1, mark);
        assertFalse(bundle.annotationInfo().contentHash().equals(
                storage.getDocumentAnnotationInfo("doc-b").contentHash()));
        // An import replaces the pages and gives back the sender's info.
        storage.importDocument("doc-b", bundle);
        assertEquals(bundle.annotationInfo(), storage.getDocumentAnnotationInfo("doc-b"));
        // The import removes doc-b's own page 1 rather than merging with it.
        assertNull(storage.loadPageOverlay("doc-b", 1));
        assertEquals(GREEN, storage.loadPageOverlay("doc-b", 2).getPixel(3, 4));

        // Saving no overlay deletes the page and counts as a change.
        Thread.sleep(2);
        storage.savePageOverlay("doc-b", 2, null);
        Protocol.AnnotationInfo cleared = storage.getDocumentAnnotationInfo("doc-b");
        assertFalse(cleared.hasAnnotations());
        assertTrue(cleared.updatedAt() > bundle.annotationInfo().updatedAt());
    }

    /**
     * Always writes the file as Guide.pdf and keeps the manager in the field for tests that return
     * to it.
     */
    private ActivityController<ViewerActivity> open(int pages) throws IOException {
        File pdf = TestFiles.writePdf(app.getFilesDir(), "Guide.pdf", pages);
        manager = Robolectric.buildActivity(ManagerActivity.class).setup();
        pick(manager.get(), pdf);
        return startViewer(manager);
    }

    /**
     * Self-paired: the connection is looked up with this device's id in both places, and its
     * current pair state is read.
     */
    private Protocol.PairState selfState() {
        String id = new LocalStore(app).getDeviceId();
        return TestPairs.state(PairConnectionProvider.get(app, id, id).getConnection());
    }

    private File savedPage(int pageIndex) {
        // Exactly one document folder is expected; page files are named by one-based number, so
        // index 0 is page-0001.png.
        File[] documents = new File(app.getFilesDir(), "annotations").listFiles();
        assertEquals(1, documents.length);
        File page = new File(documents[0], String.format("page-%04d.png", pageIndex + 1));
        assertTrue(page.isFile());
        return page;
    }

    /** Picks the PDF in the manager's document picker, as the system picker would answer. */
    static void pick(ManagerActivity manager, File pdf) {
        // Idles first so the manager is ready before its open action is clicked.
        idle();
        click(manager, R.id.openFileAction);
        ShadowActivity shadow = shadowOf(manager);
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // The result is sent to the intent the manager started, carrying a file Uri as the picked
        // document.
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        idle();
    }

    /** Starts the viewer with the intent the manager started, then stops the manager behind it. */
    static ActivityController<ViewerActivity> startViewer(ActivityController<ManagerActivity> manager) {
        // Fails unless the manager has started an activity and that activity is the viewer.
        Intent intent = shadowOf(manager.get()).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(ViewerActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<ViewerActivity> viewer = Robolectric.buildActivity(ViewerActivity.class, intent).setup();
        // Pausing and stopping the manager after the viewer is set up mirrors it going behind the
        // viewer.
        manager.pause().stop();
        idle();
        return viewer;
    }

    static Bitmap pageBitmap(Activity viewer) {
        return ((BitmapDrawable) ((android.widget.ImageView) viewer.findViewById(R.id.pdfImageView)).getDrawable()).getBitmap();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks a control the user can reach: shown and enabled. */
    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // The assertion message is the control's resource name, so a hidden or disabled control is
        // named in the failure.
        assertTrue(activity.getResources().getResourceEntryName(id), view.isShown() && view.isEnabled());
        view.performClick();
        // Half a second of looper time lets delayed work and short animations started by the click
        // finish.
        idleFor(500);
    }

    static void chooseMenuItem(int index) {
        // The menu is the latest popup window; entries are the children of its items view, chosen
        // by position.
        ViewGroup items = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.managerAnchoredMenuItemsView);
        items.getChildAt(index).performClick();
        idleFor(500);
    }

    static void tap(View view, float x, float y) {
        // Down and up with no time between them, so this stays below the long-press timeout.
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
        idle();
    }

    static void longPress(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        // Advancing the clock 50 ms past the long-press timeout while the finger is down makes it
        // a long press.
        idleFor(ViewConfiguration.getLongPressTimeout() + 50);
        touch(view, MotionEvent.ACTION_UP, x, y);
        idle();
    }

    static void drag(View view, float x0, float y0, float x1, float y1) {
        touch(view, MotionEvent.ACTION_DOWN, x0, y0);
        // A midpoint move sits between the two ends so the gesture is seen as a movement in steps,
        // not a jump.
        touch(view, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
        touch(view, MotionEvent.ACTION_MOVE, x1, y1);
        touch(view, MotionEvent.ACTION_UP, x1, y1);
        idleFor(500);
    }

    static void touch(View view, int action, float... xy) {
        // Coordinates come in x, y pairs, one per pointer with ids 0, 1 and so on; a trailing odd
        // value is ignored by the integer division.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, so every event looks freshly started to
        // time-based gesture detection.
        MotionEvent event = MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        // The event is recycled once dispatched, since MotionEvent.obtain takes it from a shared
        // pool.
        event.recycle();
    }

    /**
     * Counts pixels in one column over the half-open range fromY to toY whose alpha byte is above
     * 127.
     */
    static int opaqueRun(Bitmap bitmap, int x, int fromY, int toY) {
        int count = 0;
        for (int y = fromY; y < toY; y++) {
            if ((bitmap.getPixel(x, y) >>> 24) > 127) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts exact ARGB matches in the half-open box left..right x top..bottom; antialiased edge
     * pixels do not count.
     */
    static int countColor(Bitmap bitmap, int color, int left, int top, int right, int bottom) {
        int count = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                if (bitmap.getPixel(x, y) == color) {
                    count++;
                }
            }
        }
        return count;
    }

    static void idle() {
        // Runs only what is already due on the main looper, without moving the clock.
        ShadowLooper.idleMainLooper();
    }

    static void idleFor(long millis) {
        // Moves the main looper's clock forward, running delayed tasks that fall due within the
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
