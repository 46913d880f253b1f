/*
 * Shows one page, or a two-page spread, of the PDF that the shared pair state asks for, and turns
 * gestures and panel buttons into requests on the pair session instead of changing the page
 * locally. onStart subscribes to remote connection state, handleRemoteState takes the current
 * PairSession and observes it, and each PairState pushed from it goes through renderState, which
 * resolves the local file, opens the renderer, updates both panel blocks and displays the page.
 * Navigation methods compute a new anchor page and send it with setAnchorPage, so the page
 * normally changes when the next state arrives; a swipe also slides ahead to the predicted page.
 * Saved annotations are published to the peer, and transfers received from the peer are held in
 * pendingAnnotationTransfer until they can be applied and are imported only when newer than the
 * local copy. The started flag makes callbacks do nothing between onStop and the next onStart.
 */
package top.caravan.ui;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import top.caravan.R;
import top.caravan.core.AnnotationBundle;
import top.caravan.core.LocalStore;
import top.caravan.core.PairConnectionProvider;
import top.caravan.core.PairRemoteState;
import top.caravan.core.PairSession;
import top.caravan.core.Protocol;
import top.caravan.core.Subscription;
import top.caravan.core.firebase.FirebaseAnnotationTransfers;
import top.caravan.ui.manager.ManagerAnchoredMenu;
import top.caravan.ui.manager.ManagerIntents;
import top.caravan.ui.viewer.PageTransitionAnimator;
import top.caravan.ui.viewer.PdfPageRenderer;
import top.caravan.ui.viewer.ViewerAnnotationsLayer;
import top.caravan.ui.viewer.ViewerBottomPanelsBlock;
import top.caravan.ui.viewer.ViewerNavigation;
import top.caravan.ui.viewer.ViewerPageDisplay;
import top.caravan.ui.viewer.ViewerTopPanelsBlock;
import top.caravan.ui.viewer.ZoomPanController;

public class ViewerActivity extends AppCompatActivity {

    /**
     * Duration passed to both panel blocks whenever panels are shown or hidden, in milliseconds.
     */
    private static final long PANEL_ANIMATION_DURATION_MS = 160L;
    /**
     * Zoom factor shared by the long-tap zoom and by the tap that enters zoomed annotation mode
     * while editing.
     */
    private static final float ANNOTATION_ENTRY_ZOOM_SCALE = 4f;

    private ViewerTopPanelsBlock topPanelsBlock;
    private ViewerBottomPanelsBlock bottomPanelsBlock;
    private View pageViewport;
    private View pageTransitionBackdrop;
    private View pageContentHost;
    private View documentTouchView;
    private View pageContentSlider;
    private View noPagePlaceholderHost;
    private TextView viewerMessageView;
    private ImageView pdfImageView;

    /**
     * Looked up per peer id and local device id; it supplies the live PairSession through
     * getConnection, is connected in onStart and is disconnected in onStop.
     */
    private PairConnectionProvider.Session session;
    /**
     * Current live pair session, null until handleRemoteState sees a connection; every method that
     * sends a request checks it first.
     */
    private PairSession pairSession;
    private LocalStore pairLocalStore;
    private Subscription pairSubscription;
    private Subscription remoteStateSubscription;
    /**
     * True between onStart and onStop; observer, transfer and publish callbacks return early while
     * it is false, so nothing renders, finishes or shows a toast while stopped.
     */
    private boolean started;
    private String peerDeviceId;
    /**
     * Id used to find this device inside each PairState; taken from the connection when there is
     * one, otherwise from the local store.
     */
    private String currentDeviceId;
    private ViewerAnnotationsLayer annotationsLayer;
    /**
     * Latest peer transfer not yet applied or dropped; a newer arrival overwrites it.
     */
    private FirebaseAnnotationTransfers.Transfer pendingAnnotationTransfer;
    private Subscription annotationTransferSubscription;

    private PdfPageRenderer pdfPageRenderer;
    private PageTransitionAnimator pageTransitionAnimator;
    private ZoomPanController zoomPanController;
    private ViewerPageDisplay pageDisplay;

    /**
     * State that arrived while a page transition was animating, rendered when the animation ends;
     * a new swipe clears it before starting its own animation.
     */
    private Protocol.PairState pendingAnimatedState;
    /**
     * Last state passed to renderState; navigation, menus and refreshViewerLayout compute their
     * targets from it.
     */
    private Protocol.PairState currentState;
    /**
     * Page index last passed to displayPage, -1 before any page is shown; checked against the page
     * count to know whether a real page is on screen.
     */
    private int currentPageIndex = -1;
    /**
     * Document and spread mode of the last displayed page; shouldResetZoom asks for a zoom reset
     * when either of them changes.
     */
    private String currentDocumentUri;
    private boolean currentTwoPageSpread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a peer device id there is nothing to pair with, so the activity closes before
        // inflating any layout.
        peerDeviceId = ManagerIntents.getPeerDeviceId(getIntent());
        if (peerDeviceId == null || peerDeviceId.isEmpty()) {
            finish();
            return;
        }
        setContentView(R.layout.activity_viewer);
        configureSystemBars();

        pairLocalStore = new LocalStore(this);
        // The session is keyed by the peer id and by this device's id from the local store.
        session = PairConnectionProvider.get(getApplicationContext(), peerDeviceId, pairLocalStore.getDeviceId());

        bindViews();
        annotationsLayer = new ViewerAnnotationsLayer(
                findViewById(R.id.annotationsLayerHost),
                pairLocalStore,
                this::updateAnnotationButtons
        );
        // bindListeners uses both the panel blocks made in bindViews and annotationsLayer, so it
        // must run after both exist.
        bindListeners();
        pdfPageRenderer = new PdfPageRenderer(this, pdfImageView);
        // Routes gestures: single and double taps, long taps, horizontal swipes to
        // animateSwipeNavigation, vertical swipes to the controls toggle, and edit gestures to the
        // annotations layer; the last argument keeps the overlay's zoom scale in step with the
        // controller.
        zoomPanController = new ZoomPanController(documentTouchView, pageContentHost, new ZoomPanController.TapListener() {
            @Override
            public boolean shouldHandleSingleTapImmediately() {
                // Reports whether the controls are visible, the same test handleDocumentTap uses
                // to choose between hiding them and advancing.
                return areViewerControlsVisible();
            }

            @Override
            public void onSingleTap() {
                handleDocumentTap();
            }

            @Override
            public void onDoubleTap() {
                handleDocumentDoubleTap();
            }
        }, this::handleDocumentLongTap, this::animateSwipeNavigation, this::handleDocumentVerticalSwipe, new ZoomPanController.EditListener() {
            @Override
            public boolean isEditing() {
                return annotationsLayer.isEditing();
            }

            @Override
            public boolean isDrawing() {
                return annotationsLayer.isDrawing();
            }

            @Override
            public void onEditDown(float x, float y) {
                annotationsLayer.beginEdit(x, y);
            }

            @Override
            public void onEditMove(float x, float y) {
                annotationsLayer.continueEdit(x, y);
            }

            @Override
            public void onEditUp(float x, float y) {
                annotationsLayer.finishEdit(x, y);
            }

            @Override
            public void onEditCancel() {
                annotationsLayer.cancelCurrentEdit();
            }

            @Override
            public void onEditTap(float x, float y) {
                // A tap while editing zooms toward the tap point at the same scale a long tap
                // uses.
                annotationsLayer.enterZoomedAnnotationMode(zoomPanController, x, y, ANNOTATION_ENTRY_ZOOM_SCALE);
            }

            @Override
            public boolean shouldEnterTapToZoom() {
                // The user's auto-zoom-on-edit setting from the local store is passed in, so the
                // layer's answer depends on it.
                return annotationsLayer.shouldEnterTapToZoom(pairLocalStore.isAutoZoomOnEditEnabled());
            }
        }, annotationsLayer.getOverlayView()::setDisplayZoomScale);
        // Receives the renderer, the zoom controller and the annotation overlay and storage, so
        // page drawing, zoom and annotations all work on the same views.
        pageDisplay = new ViewerPageDisplay(
                this,
                pageContentHost,
                pageTransitionBackdrop,
                pageContentSlider,
                documentTouchView,
                noPagePlaceholderHost,
                viewerMessageView,
                pdfImageView,
                pdfPageRenderer,
                zoomPanController,
                annotationsLayer.getOverlayView(),
                annotationsLayer.getStorage()
        );
        pageTransitionAnimator = new PageTransitionAnimator(pageTransitionBackdrop, pageContentHost, pageContentSlider);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back is handled in order: first it abandons an annotation edit, then it asks the
                // pair to close viewing, which finishes later through onClosed, and only without a
                // session does it finish directly.
                if (annotationsLayer.isEditing()) {
                    cancelAnnotationEditing();
                } else if (pairSession != null) {
                    pairSession.closeViewing();
                } else {
                    finish();
                }
            }
        });
        // Recomputes the content host size every time the touch view is laid out again, for
        // example after a size change.
        documentTouchView.addOnLayoutChangeListener((view, left, top, right, bottom,
                                                     oldLeft, oldTop, oldRight, oldBottom) -> pageDisplay.updateContentHostSize());
        // Posted so the first size update runs after the initial layout pass, when view sizes are
        // known.
        documentTouchView.post(pageDisplay::updateContentHostSize);
    }

    private void configureSystemBars() {
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // Dark bar icons are requested for both bars; the starting color is the one used when no
        // panels show.
        controller.setAppearanceLightStatusBars(true);
        controller.setAppearanceLightNavigationBars(true);
        updateSystemBarColors(false);
    }

    private void updateSystemBarColors(boolean panelsVisible) {
        // Surface color while panels or editing show, background color otherwise; both bars always
        // get the same color.
        int color = getColor(panelsVisible ? R.color.caravan_surface : R.color.caravan_background);
        getWindow().setStatusBarColor(color);
        getWindow().setNavigationBarColor(color);
    }

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
        // Both subscriptions are made before connect is called, so state that follows the
        // connection reaches handleRemoteState.
        remoteStateSubscription = session.observeRemoteState(this::handleRemoteState);
        annotationTransferSubscription = FirebaseAnnotationTransfers.observe(
                getApplicationContext(),
                pairLocalStore.getDeviceId(),
                this::handleAnnotationTransfer
        );
        session.connect(pairLocalStore.getDeviceName());
    }

    @Override
    protected void onStop() {
        // Cancels the remote state, transfer and pair subscriptions and disconnects; the page
        // display is closed only in onDestroy.
        super.onStop();
        started = false;
        if (remoteStateSubscription != null) {
            remoteStateSubscription.cancel();
            remoteStateSubscription = null;
        }
        if (annotationTransferSubscription != null) {
            annotationTransferSubscription.cancel();
            annotationTransferSubscription = null;
        }
        cancelPairSubscription();
        if (session != null) {
            session.disconnect();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        closeRenderer();
    }

    /**
     * Replaces any earlier pair subscription with one on the current pairSession, so only one
     * observer is active at a time.
     */
    private void observePair() {
        if (pairSession == null) {
            return;
        }
        cancelPairSubscription();
        pairSubscription = pairSession.observe(new PairSession.Observer() {
            @Override
            public void onStateChanged(Protocol.PairState state) {
                if (!started) {
                    return;
                }
                renderState(state);
            }

            @Override
            public void onClosed() {
                if (!started) {
                    return;
                }
                // The pair ended viewing, so this screen closes.
                finish();
            }

            @Override
            public void onError(String message) {
                if (!started) {
                    return;
                }
                // Errors from the pair are shown through the session rather than as a toast here.
                session.showError(message);
            }
        });
    }

    private void cancelPairSubscription() {
        if (pairSubscription != null) {
            pairSubscription.cancel();
            pairSubscription = null;
        }
    }

    /**
     * On an open failure the exception message is shown, or a generic text when the message is
     * null, and the activity finishes; callers check isOpen afterwards to stop rendering.
     */
    private void openRenderer(String uriString) {
        try {
            pdfPageRenderer.open(uriString);
        } catch (IOException exception) {
            showToast(exception.getMessage() == null ? getString(R.string.document_open_failed) : exception.getMessage());
            finish();
        }
    }

    /**
     * currentState is stored first so the held annotation transfer is checked against the new
     * requested file; any missing piece (no state, inactive viewer, unknown file, renderer not
     * open, negative device index) finishes the screen or stops rendering.
     */
    private void renderState(Protocol.PairState state) {
        currentState = state;
        consumePendingAnnotationTransfer();
        ViewerScreenState viewerState = ViewerScreenState.from(state, currentDeviceId);
        if (state == null || !viewerState.active) {
            finish();
            return;
        }
        Uri documentUri = pairLocalStore.getRequestedFileUri(viewerState.requestedFileName);
        if (documentUri == null) {
            finish();
            return;
        }
        openRenderer(documentUri.toString());
        // openRenderer has already started finishing the activity on failure, so this only
        // returns.
        if (!pdfPageRenderer.isOpen()) {
            return;
        }
        if (viewerState.currentIndex < 0) {
            finish();
            return;
        }

        int totalPageCount = pdfPageRenderer.getPageCount();
        int pageIndex = viewerState.pageIndex();
        boolean twoPageSpread = shouldUseTwoPageSpread(viewerState);
        // With one active device on a wide viewport the spread gives 2 slots; otherwise each
        // active device is one slot, so 3 devices give 3 slots, and the last anchor is bounded by
        // that count.
        int slotCount = getPagingSlotCount(viewerState, twoPageSpread);
        int lastAnchorPage = ViewerNavigation.getLastAnchor(viewerState.pagingMode, slotCount, totalPageCount);
        renderViewerState(
                viewerState,
                pairLocalStore.getLocalFileName(viewerState.requestedFileName),
                totalPageCount,
                lastAnchorPage,
                twoPageSpread,
                getPageModeName(viewerState.pagingMode),
                getPageModeIconRes(viewerState.pagingMode),
                getPageModeStepLabel(viewerState, slotCount)
        );
        pageDisplay.hideInlineMessage();

        // During an animation only the panels are updated now; the state is kept and drawn by
        // renderPendingAnimatedState when the slide ends, so the page does not change mid-slide.
        if (pageTransitionAnimator.isAnimating()) {
            pendingAnimatedState = state;
            return;
        }

        // A zoom reset is requested only for a new document or a change between single page and
        // spread; paging within the same layout does not request one.
        boolean resetZoom = shouldResetZoom(documentUri.toString(), twoPageSpread);
        displayPage(
                documentUri.toString(),
                pageIndex,
                totalPageCount,
                resetZoom,
                twoPageSpread
        );
    }

    /**
     * Any mode other than SHIFT or DUPLICATE, null included, falls back to the block label; the
     * icon mapping below uses the same fallback.
     */
    private String getPageModeName(Protocol.PagingMode pagingMode) {
        if (pagingMode == Protocol.PagingMode.SHIFT) {
            return getString(R.string.scroll_mode_shift);
        }
        if (pagingMode == Protocol.PagingMode.DUPLICATE) {
            return getString(R.string.scroll_mode_duplicate);
        }
        return getString(R.string.scroll_mode_block);
    }

    private int getPageModeIconRes(Protocol.PagingMode pagingMode) {
        if (pagingMode == Protocol.PagingMode.SHIFT) {
            return R.drawable.ic_viewer_mode_shift;
        }
        if (pagingMode == Protocol.PagingMode.DUPLICATE) {
            return R.drawable.ic_viewer_mode_duplicate;
        }
        return R.drawable.ic_viewer_mode_block;
    }

    private String getPageModeStepLabel(ViewerScreenState state, int slotCount) {
        int step = ViewerNavigation.getStep(state.pagingMode, slotCount);
        // The label shows a move of 1 to step + 1, so a step of 2 formats with the arguments 1 and
        // 3.
        return getString(R.string.viewer_transition_label, 1, step + 1);
    }

    /**
     * Predicts the target page locally and slides to it while the anchor request goes to the pair;
     * it does nothing without a state, an open document or a free animator.
     */
    private void animateSwipeNavigation(int direction) {
        if (currentState == null || !pdfPageRenderer.isOpen() || pageTransitionAnimator.isAnimating()) {
            return;
        }
        // With no measured width there is nothing to slide, so only the request is sent.
        if (pageTransitionAnimator.getContentWidth() <= 0) {
            goToDirection(direction);
            return;
        }

        ViewerScreenState state = ViewerScreenState.from(currentState, currentDeviceId);
        if (state.currentIndex < 0) {
            return;
        }
        Uri documentUri = pairLocalStore.getRequestedFileUri(state.requestedFileName);
        if (documentUri == null) {
            return;
        }
        int totalPageCount = pdfPageRenderer.getPageCount();
        Integer targetAnchor = getTargetAnchor(state, totalPageCount, direction);
        // A null target means the anchor is already at the edge, so neither a request nor an
        // animation happens.
        if (targetAnchor == null) {
            return;
        }

        // The request is sent before the slide starts, so a state that answers it during the slide
        // is held in pendingAnimatedState.
        goToDirection(direction);
        int targetPageIndex = ViewerNavigation.getPageIndex(state.pagingMode, targetAnchor, state.currentIndex);
        boolean twoPageSpread = shouldUseTwoPageSpread(state);
        // Drops a state held from before this swipe so that only states arriving during this
        // animation are replayed at the end.
        pendingAnimatedState = null;
        pageTransitionAnimator.animate(
                direction,
                140,
                () -> {
                    // Shows the predicted page using the target index and spread mode computed
                    // before the animation began.
                    updatePageIndicator(targetPageIndex, totalPageCount, twoPageSpread);
                    pageDisplay.hideInlineMessage();
                    displayPage(
                            documentUri.toString(),
                            targetPageIndex,
                            totalPageCount,
                            shouldResetZoom(documentUri.toString(), twoPageSpread),
                            twoPageSpread
                    );
                },
                this::renderPendingAnimatedState
        );
    }

    /**
     * Anchor 0 is sent without reading any state, so this works even before a page is shown.
     */
    private void goToFirstPage() {
        if (pairSession == null) {
            return;
        }
        pairSession.setAnchorPage(0);
    }

    private void goToPreviousPage() {
        goToDirection(-1);
    }

    private void goToNextPage() {
        goToDirection(1);
    }

    /**
     * Needs the open renderer's page count to compute the last anchor for the current mode and
     * slot count.
     */
    private void goToLastPage() {
        if (currentState == null || pairSession == null || !pdfPageRenderer.isOpen()) {
            return;
        }
        ViewerScreenState state = ViewerScreenState.from(currentState, currentDeviceId);
        int slotCount = getPagingSlotCount(state);
        if (slotCount <= 0) {
            return;
        }
        pairSession.setAnchorPage(
                ViewerNavigation.getLastAnchor(state.pagingMode, slotCount, pdfPageRenderer.getPageCount())
        );
    }

    /**
     * With controls shown a tap only hides them; otherwise it advances, while a double tap goes
     * back.
     */
    private void handleDocumentTap() {
        if (areViewerControlsVisible()) {
            toggleViewerControls();
            return;
        }

        goToNextPage();
    }

    private void handleDocumentDoubleTap() {
        goToPreviousPage();
    }

    /**
     * Long tap switches between the unzoomed page and a zoom toward the touch point at
     * ANNOTATION_ENTRY_ZOOM_SCALE.
     */
    private void handleDocumentLongTap(float x, float y) {
        if (zoomPanController == null) {
            return;
        }
        if (zoomPanController.isZoomed()) {
            zoomPanController.reset();
        } else {
            zoomPanController.zoomToPoint(x, y, ANNOTATION_ENTRY_ZOOM_SCALE);
        }
    }

    /**
     * Direction is ignored, so an up and a down swipe both toggle the controls.
     */
    private void handleDocumentVerticalSwipe(int direction) {
        toggleViewerControls();
    }

    private boolean areViewerControlsVisible() {
        return currentState != null && currentState.viewer().controlsVisible();
    }

    /**
     * Visibility lives in the shared pair state, so toggling sends a request and the panels follow
     * the next rendered state; while editing nothing is sent.
     */
    private void toggleViewerControls() {
        if (annotationsLayer.isEditing()) {
            return;
        }
        if (currentState == null || pairSession == null) {
            return;
        }
        pairSession.setViewerControlsVisible(!currentState.viewer().controlsVisible());
    }

    private void toggleAnnotationEditing() {
        setAnnotationEditing(!annotationsLayer.isEditing());
    }

    /**
     * Passes whether the page is zoomed to the layer, updates panels and bar colors, and then
     * re-renders because editing turns off the two-page spread.
     */
    private void setAnnotationEditing(boolean editing) {
        annotationsLayer.setEditing(editing, zoomPanController != null && zoomPanController.isZoomed());
        // A missing state counts as visible controls.
        applyControlsVisible(currentState == null || currentState.viewer().controlsVisible());
        updateAnnotationButtons();
        refreshViewerLayout();
    }

    private void closeRenderer() {
        if (pageDisplay != null) {
            pageDisplay.close();
        }
    }

    /**
     * Clears the field before rendering because renderState may store a new held state if another
     * animation is already running.
     */
    private void renderPendingAnimatedState() {
        if (pendingAnimatedState != null) {
            Protocol.PairState nextState = pendingAnimatedState;
            pendingAnimatedState = null;
            renderState(nextState);
        }
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void goToDirection(int direction) {
        if (pairSession == null || currentState == null) {
            return;
        }
        // With the renderer closed the page count is 0, and that value is used to compute the last
        // anchor.
        int totalPageCount = pdfPageRenderer.isOpen() ? pdfPageRenderer.getPageCount() : 0;
        ViewerScreenState state = ViewerScreenState.from(currentState, currentDeviceId);
        Integer targetAnchor = getTargetAnchor(state, totalPageCount, direction);
        if (targetAnchor != null) {
            pairSession.setAnchorPage(targetAnchor);
        }
    }

    // Returns null when the anchor cannot move any further in the given direction.
    private Integer getTargetAnchor(ViewerScreenState state, int totalPageCount, int direction) {
        int slotCount = getPagingSlotCount(state);
        if (state.currentIndex < 0 || slotCount <= 0) {
            return null;
        }
        // Example: a step of 2 from anchor 4 with a last anchor of 5 gives min(5, 6) = 5; going
        // back from anchor 1 gives max(0, -1) = 0.
        int step = ViewerNavigation.getStep(state.pagingMode, slotCount);
        int lastAnchorPage = ViewerNavigation.getLastAnchor(state.pagingMode, slotCount, totalPageCount);
        int targetAnchor;
        if (direction > 0) {
            targetAnchor = Math.min(lastAnchorPage, state.anchorPage + step);
        } else {
            targetAnchor = Math.max(0, state.anchorPage - step);
        }
        // A clamped target equal to the current anchor means no move is possible.
        if (targetAnchor == state.anchorPage) {
            return null;
        }
        return targetAnchor;
    }

    private void handleRemoteState(PairRemoteState state) {
        if (!started || state == null) {
            return;
        }
        PairSession connection = session.getConnection();
        // Re-observes when the connection object changed or when no subscription exists, as after
        // onStop cancelled it.
        boolean shouldObserve = pairSession != connection || pairSubscription == null;
        pairSession = connection;
        // Without a connection the stored device id is used, so later states can still locate this
        // device.
        currentDeviceId = connection == null ? pairLocalStore.getDeviceId() : connection.getLocalDeviceId();
        if (shouldObserve) {
            observePair();
        }
    }

    private void bindViews() {
        topPanelsBlock = new ViewerTopPanelsBlock(findViewById(R.id.topPanelsHost));
        bottomPanelsBlock = new ViewerBottomPanelsBlock(findViewById(R.id.bottomPanelsHost));
        pageViewport = findViewById(R.id.pageViewport);
        pageTransitionBackdrop = findViewById(R.id.pageTransitionBackdrop);
        pageContentHost = findViewById(R.id.pageContentHost);
        documentTouchView = findViewById(R.id.documentTouchView);
        pageContentSlider = findViewById(R.id.pageContentSlider);
        noPagePlaceholderHost = findViewById(R.id.noPagePlaceholderHost);
        viewerMessageView = findViewById(R.id.viewerMessageView);
        pdfImageView = findViewById(R.id.pdfImageView);
    }

    private void bindListeners() {
        // Swap and close requests go to the pair and are ignored when there is no session.
        topPanelsBlock.bindListeners(
                this::showPagingModeMenu,
                view -> {
                    if (pairSession != null) {
                        pairSession.swapDevices();
                    }
                },
                view -> toggleAnnotationEditing(),
                view -> annotationsLayer.undo(),
                view -> annotationsLayer.redo(),
                view -> annotationsLayer.clearPage(),
                view -> saveAnnotationEditing(),
                view -> cancelAnnotationEditing(),
                view -> {
                    if (pairSession != null) {
                        pairSession.closeViewing();
                    }
                }
        );
        bottomPanelsBlock.bindListeners(
                view -> annotationsLayer.selectMoveTool(),
                annotationsLayer::handlePenToolClick,
                annotationsLayer::handleTextToolClick,
                view -> annotationsLayer.selectEraserTool(),
                annotationsLayer::showAnnotationColorMenu,
                view -> goToFirstPage(),
                view -> goToPreviousPage(),
                this::showPageMenu,
                view -> goToNextPage(),
                view -> goToLastPage()
        );
    }

    private void renderViewerState(
            ViewerScreenState state,
            String fileName,
            int totalPageCount,
            int lastAnchorPage,
            boolean twoPageSpread,
            String pageModeName,
            int pageModeIconRes,
            String pageModeStepLabel
    ) {
        // Example: device index 1 among 2 active devices formats as the mode name followed by 2/2.
        String modeLabel = String.format(
                Locale.ROOT,
                "%s - %d/%d",
                pageModeName,
                state.currentIndex + 1,
                state.activeDeviceCount
        );
        // Both flags are true with more than one active device; the second one is also true in a
        // spread.
        topPanelsBlock.renderViewerState(
                fileName,
                modeLabel,
                state.activeDeviceCount > 1,
                state.activeDeviceCount > 1 || twoPageSpread,
                pageModeIconRes,
                getString(R.string.viewer_scroll_mode_button_description, pageModeName, pageModeStepLabel)
        );
        applyControlsVisible(state.controlsVisible);

        // Buttons follow the anchor rather than the displayed page: previous is enabled above
        // anchor 0, next below the last anchor, and each value fills two button slots.
        boolean canGoPrevious = state.anchorPage > 0;
        boolean canGoNext = state.anchorPage < lastAnchorPage;
        String pageLabel = getPageLabel(state.pageIndex(), totalPageCount, twoPageSpread);
        bottomPanelsBlock.renderNavigationState(
                canGoPrevious,
                canGoPrevious,
                canGoNext,
                canGoNext,
                pageLabel
        );
        updateAnnotationButtons();
    }

    private void updatePageIndicator(int pageIndex, int totalPageCount, boolean twoPageSpread) {
        bottomPanelsBlock.setPageIndicatorText(getPageLabel(pageIndex, totalPageCount, twoPageSpread));
    }

    private void applyControlsVisible(boolean visible) {
        // Editing keeps the bars in the panel color even while the controls are hidden.
        updateSystemBarColors(annotationsLayer.isEditing() || visible);
        topPanelsBlock.applyPanelVisibility(annotationsLayer.isEditing(), visible, PANEL_ANIMATION_DURATION_MS);
        bottomPanelsBlock.applyPanelVisibility(annotationsLayer.isEditing(), visible, PANEL_ANIMATION_DURATION_MS);
    }

    private void displayPage(String documentUri, int pageIndex, int totalPageCount, boolean resetZoom, boolean twoPageSpread) {
        // The displayed document, page and spread mode are stored first so shouldResetZoom and
        // refreshViewerLayout see the new values.
        currentDocumentUri = documentUri;
        currentPageIndex = pageIndex;
        currentTwoPageSpread = twoPageSpread;
        annotationsLayer.setCurrentPage(documentUri, pageIndex);
        pageDisplay.displayPageOrPlaceholder(documentUri, pageIndex, totalPageCount, resetZoom, twoPageSpread);
        // An index outside 0 to count - 1 leaves no page to annotate, so editing is switched off.
        if (pageIndex < 0 || pageIndex >= totalPageCount) {
            // refreshViewerLayout returns early for this out-of-range index, so switching editing
            // off here does not loop back into rendering.
            setAnnotationEditing(false);
            return;
        }
        updateAnnotationButtons();
    }

    /**
     * True for the first page shown, for a different document, or for a switch between single page
     * and spread.
     */
    private boolean shouldResetZoom(String documentUri, boolean twoPageSpread) {
        return currentDocumentUri == null
                || !currentDocumentUri.equals(documentUri)
                || currentTwoPageSpread != twoPageSpread;
    }

    private void saveAnnotationEditing() {
        // The second callback publishes the bundle and then reports the annotation info; a publish
        // failure only shows a toast, and the report still runs.
        boolean saved = annotationsLayer.saveCurrentAnnotation(
                this::showToast,
                () -> {
                    try {
                        publishCurrentAnnotationBundle();
                    } catch (Exception exception) {
                        showToast(exception.getMessage() == null
                                ? getString(R.string.viewer_annotation_save_failed)
                                : exception.getMessage());
                    }
                    reportCurrentAnnotationInfo();
                }
        );
        // When the layer reports no save, editing stays on.
        if (!saved) {
            return;
        }
        setAnnotationEditing(false);
        // A transfer held back while editing gets another chance once editing ends.
        consumePendingAnnotationTransfer();
    }

    private void cancelAnnotationEditing() {
        annotationsLayer.cancelEditingChanges();
        setAnnotationEditing(false);
        consumePendingAnnotationTransfer();
    }

    private void updateAnnotationButtons() {
        annotationsLayer.renderControls(
                topPanelsBlock,
                bottomPanelsBlock,
                getColor(R.color.caravan_text_disabled)
        );
    }

    private void showPagingModeMenu(View anchorView) {
        if (currentState == null || pairSession == null) {
            return;
        }
        ViewerScreenState state = ViewerScreenState.from(currentState, currentDeviceId);
        List<ManagerAnchoredMenu.ChoiceItem> items = List.of(
                new ManagerAnchoredMenu.ChoiceItem(
                        R.drawable.ic_viewer_mode_block,
                        getString(R.string.scroll_mode_block)
                ),
                new ManagerAnchoredMenu.ChoiceItem(
                        R.drawable.ic_viewer_mode_shift,
                        getString(R.string.scroll_mode_shift)
                ),
                new ManagerAnchoredMenu.ChoiceItem(
                        R.drawable.ic_viewer_mode_duplicate,
                        getString(R.string.scroll_mode_duplicate)
                )
        );
        // Menu order block, shift, duplicate maps to indices 0, 1 and 2 in both directions; any
        // other mode selects block.
        int selectedIndex = switch (state.pagingMode) {
            case SHIFT -> 1;
            case DUPLICATE -> 2;
            default -> 0;
        };
        ManagerAnchoredMenu.showChoices(
                anchorView,
                items,
                selectedIndex,
                index -> {
                    Protocol.PagingMode newPagingMode = switch (index) {
                        case 1 -> Protocol.PagingMode.SHIFT;
                        case 2 -> Protocol.PagingMode.DUPLICATE;
                        default -> Protocol.PagingMode.BLOCK;
                    };
                    // The chosen mode is stored locally and sent to the pair; the view changes
                    // with the next state.
                    pairLocalStore.rememberLastPagingMode(newPagingMode);
                    pairSession.setPagingMode(newPagingMode);
                }
        );
    }

    /**
     * Lists at most nine pages, four before to four after the current page, clipped to the pages
     * this device can reach.
     */
    private void showPageMenu(View anchorView) {
        if (currentState == null || pairSession == null || !pdfPageRenderer.isOpen() || currentPageIndex < 0) {
            return;
        }
        ViewerScreenState state = ViewerScreenState.from(currentState, currentDeviceId);
        int slotCount = getPagingSlotCount(state);
        if (state.currentIndex < 0 || slotCount <= 0) {
            return;
        }
        int totalPageCount = pdfPageRenderer.getPageCount();
        int lastAnchorPage = ViewerNavigation.getLastAnchor(state.pagingMode, slotCount, totalPageCount);
        // The selectable range runs from the page this device shows at anchor 0 to the page it
        // shows at the last anchor.
        int firstSelectablePage = ViewerNavigation.getPageIndex(state.pagingMode, 0, state.currentIndex);
        int lastSelectablePage = ViewerNavigation.getPageIndex(state.pagingMode, lastAnchorPage, state.currentIndex);
        // Fewer than two selectable pages leaves nothing to choose, so no menu opens.
        if (lastSelectablePage <= firstSelectablePage) {
            return;
        }
        // Example: current page 2 with selectable pages 0 to 20 lists pages 0 to 6 and selects
        // list index 2.
        int firstVisiblePage = Math.max(firstSelectablePage, currentPageIndex - 4);
        int lastVisiblePage = Math.min(lastSelectablePage, currentPageIndex + 4);
        boolean twoPageSpread = shouldUseTwoPageSpread(state);
        List<ManagerAnchoredMenu.ChoiceItem> items = new ArrayList<>();
        int selectedIndex = currentPageIndex - firstVisiblePage;
        for (int pageIndex = firstVisiblePage; pageIndex <= lastVisiblePage; pageIndex++) {
            items.add(new ManagerAnchoredMenu.ChoiceItem(getPageLabel(pageIndex, totalPageCount, twoPageSpread)));
        }
        ManagerAnchoredMenu.showChoices(
                anchorView,
                items,
                selectedIndex,
                index -> goToPage(state, totalPageCount, firstVisiblePage + index)
        );
    }

    /**
     * Re-renders the last state, skipped when no valid page is on screen or a transition is
     * running.
     */
    private void refreshViewerLayout() {
        if (currentState == null || currentPageIndex < 0 || !pdfPageRenderer.isOpen()
                || currentPageIndex >= pdfPageRenderer.getPageCount()
                || pageTransitionAnimator.isAnimating()) {
            return;
        }
        renderState(currentState);
    }

    private boolean shouldUseTwoPageSpread(ViewerScreenState state) {
        // Spread only for a single active device, never while editing, and only on a wide
        // viewport.
        return state.activeDeviceCount == 1
                && !annotationsLayer.isEditing()
                && isWideViewerViewport();
    }

    private int getPagingSlotCount(ViewerScreenState state) {
        return getPagingSlotCount(state, shouldUseTwoPageSpread(state));
    }

    private int getPagingSlotCount(ViewerScreenState state, boolean twoPageSpread) {
        // Example: a spread always uses 2 slots; otherwise 3 active devices give 3 slots.
        if (twoPageSpread) {
            return 2;
        }
        return state.activeDeviceCount;
    }

    private String getPageLabel(int pageIndex, int pageCount, boolean twoPageSpread) {
        // Example: index 4 of 10 in a spread labels pages 5 and 6 of 10, while index 9 is the last
        // page and shows alone as 10 of 10.
        int displayPage = pageIndex + 1;
        if (!twoPageSpread || displayPage >= pageCount) {
            return getString(R.string.viewer_page_label, displayPage, pageCount);
        }
        return getString(R.string.viewer_page_range_label, displayPage, pageIndex + 2, pageCount);
    }

    private boolean isWideViewerViewport() {
        // Uses the measured viewport shape once laid out, and falls back to the screen orientation
        // before the first layout.
        if (pageViewport != null && pageViewport.getWidth() > 0 && pageViewport.getHeight() > 0) {
            return pageViewport.getWidth() > pageViewport.getHeight();
        }
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private void goToPage(ViewerScreenState state, int totalPageCount, int pageIndex) {
        if (pairSession == null || state.currentIndex < 0) {
            return;
        }
        // The last anchor bounds the request, and the target is clamped to 0 through that anchor
        // below.
        int lastAnchorPage = ViewerNavigation.getLastAnchor(state.pagingMode, getPagingSlotCount(state), totalPageCount);
        // Outside duplicate mode this device shows the anchor page offset by its own index.
        int targetAnchor = state.pagingMode == Protocol.PagingMode.DUPLICATE
                ? pageIndex
                : pageIndex - state.currentIndex;
        // Example: in shift mode this device has index 1, so choosing page 7 requests anchor 6
        // before clamping.
        pairSession.setAnchorPage(
                Math.max(0, Math.min(lastAnchorPage, targetAnchor))
        );
    }

    private void publishCurrentAnnotationBundle() throws IOException {
        // Publishes only when paired with a different device and a file is requested; success
        // needs no action and errors show a toast unless stopped.
        if (pairSession == null || currentState == null
                || peerDeviceId == null || peerDeviceId.equals(pairLocalStore.getDeviceId())) {
            return;
        }
        String requestedFileName = currentState.requestedFileName();
        if (requestedFileName == null || requestedFileName.isEmpty()) {
            return;
        }
        // Exports the annotations stored for the requested file; an IOException goes to the save
        // callback's toast.
        AnnotationBundle annotationBundle = pairLocalStore.exportRequestedFileAnnotations(requestedFileName);
        FirebaseAnnotationTransfers.publish(
                getApplicationContext(),
                peerDeviceId,
                pairLocalStore.getDeviceId(),
                requestedFileName,
                annotationBundle,
                new FirebaseAnnotationTransfers.PublishCallback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(String message) {
                        if (!started) {
                            return;
                        }
                        showToast(message == null || message.isEmpty()
                                ? getString(R.string.pair_connection_message)
                                : message);
                    }
                }
        );
    }

    /**
     * Tells the pair the requested file is ready, along with the current local annotation info.
     */
    private void reportCurrentAnnotationInfo() {
        if (pairSession == null || currentState == null) {
            return;
        }
        String requestedFileName = currentState.requestedFileName();
        if (requestedFileName == null || requestedFileName.isEmpty()) {
            return;
        }
        Protocol.AnnotationInfo annotationInfo = pairLocalStore.getRequestedFileAnnotationInfo(requestedFileName);
        pairSession.reportRequestedFileState(Protocol.RequestedFileState.READY, annotationInfo);
    }

    private void handleAnnotationTransfer(FirebaseAnnotationTransfers.Transfer transfer) {
        // Only transfers from the paired peer are kept; applying them is left to
        // consumePendingAnnotationTransfer.
        if (!started || transfer == null || peerDeviceId == null || !peerDeviceId.equals(transfer.sourceDeviceId())) {
            return;
        }
        pendingAnnotationTransfer = transfer;
        consumePendingAnnotationTransfer();
    }

    /**
     * Runs after each new state, save, cancel and arrival; the transfer stays held while no state
     * or file name exists or the layer refuses it, and is dropped when it targets another file, is
     * not newer, or fails to import.
     */
    private void consumePendingAnnotationTransfer() {
        if (pendingAnnotationTransfer == null || currentState == null || !annotationsLayer.canApplyIncomingTransfer()) {
            return;
        }
        String requestedFileName = currentState.requestedFileName();
        if (requestedFileName == null || requestedFileName.isEmpty()) {
            return;
        }
        if (!requestedFileName.equals(pendingAnnotationTransfer.requestedFileName())) {
            pendingAnnotationTransfer = null;
            return;
        }

        Protocol.AnnotationInfo localInfo = pairLocalStore.getRequestedFileAnnotationInfo(requestedFileName);
        Protocol.AnnotationInfo remoteInfo = pendingAnnotationTransfer.bundle().annotationInfo();
        if (!isRemoteAnnotationNewer(
                localInfo,
                currentDeviceId,
                remoteInfo,
                pendingAnnotationTransfer.sourceDeviceId()
        )) {
            pendingAnnotationTransfer = null;
            return;
        }
        try {
            pairLocalStore.importRequestedFileAnnotations(requestedFileName, pendingAnnotationTransfer.bundle());
            pendingAnnotationTransfer = null;
            // Reloads the annotations of the shown page only when a page is displayed.
            if (currentDocumentUri != null && currentPageIndex >= 0) {
                annotationsLayer.restoreSavedAnnotation();
            }
            reportCurrentAnnotationInfo();
        } catch (Exception exception) {
            pendingAnnotationTransfer = null;
            showToast(exception.getMessage() == null
                    ? getString(R.string.viewer_annotation_save_failed)
                    : exception.getMessage());
        }
    }

    private boolean isRemoteAnnotationNewer(
            Protocol.AnnotationInfo localInfo,
            String localDeviceId,
            Protocol.AnnotationInfo remoteInfo,
            String remoteDeviceId
    ) {
        // A missing side or equal infos never count as newer.
        if (localInfo == null || remoteInfo == null || java.util.Objects.equals(localInfo, remoteInfo)) {
            return false;
        }
        return compareAnnotationInfo(localInfo, localDeviceId, remoteInfo, remoteDeviceId) < 0;
    }

    // Orders by update time, then by size, then by device id as a tie-breaker.
    private int compareAnnotationInfo(
            Protocol.AnnotationInfo localInfo,
            String localDeviceId,
            Protocol.AnnotationInfo remoteInfo,
            String remoteDeviceId
    ) {
        // Example: with equal update times, a local size of 100 bytes against a remote size of 120
        // gives a negative result, so the remote bundle counts as newer.
        int updatedAtComparison = Long.compare(localInfo.updatedAt(), remoteInfo.updatedAt());
        if (updatedAtComparison != 0) {
            return updatedAtComparison;
        }
        // Equal infos compare as 0 before the size and id checks.
        if (java.util.Objects.equals(localInfo, remoteInfo)) {
            return 0;
        }
        int sizeComparison = Long.compare(localInfo.byteSize(), remoteInfo.byteSize());
        if (sizeComparison != 0) {
            return sizeComparison;
        }
        // Device ids break the remaining tie: when the local id sorts first, the local copy counts
        // as older.
        return localDeviceId.compareTo(remoteDeviceId);
    }

}
