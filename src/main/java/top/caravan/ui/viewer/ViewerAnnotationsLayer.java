/*
 * Drives the viewer's page annotation mode by connecting the drawing overlay view, a floating text
 * field for typed notes, per-page overlay files in AnnotationStorage and tool preferences kept in
 * LocalStore. The host sets the document and page with setCurrentPage, then toggles editing,
 * forwards touch coordinates to the edit methods, and saves or restores the overlay. Most state
 * changes end by running stateChangedAction, so the host can redraw its panels through
 * renderControls. Color, pen size and text size are chosen by index into parallel arrays of values
 * and label strings. The chosen indices and tool are persisted for the next session.
 */
package top.caravan.ui.viewer;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import top.caravan.R;
import top.caravan.core.LocalStore;
import top.caravan.ui.manager.ManagerAnchoredMenu;

public class ViewerAnnotationsLayer {

    /**
     * Each value array is parallel to the names array that follows it, so an entry must be added
     * or removed in both at the same position.
     */
    private static final int[] ANNOTATION_COLORS = {
            0xFF1868DB,
            0xFFD84A4A,
            0xFF2F8F5B,
            0xFFF28C28,
            0xFF16202A
    };

    private static final int[] ANNOTATION_COLOR_NAMES = {
            R.string.viewer_annotation_color_blue,
            R.string.viewer_annotation_color_red,
            R.string.viewer_annotation_color_green,
            R.string.viewer_annotation_color_orange,
            R.string.viewer_annotation_color_black
    };

    /**
     * Multipliers handed to the overlay for stroke width. Index 1 leaves the scale at 1.0.
     */
    private static final float[] ANNOTATION_PEN_SCALES = {
            0.75f,
            1.0f,
            1.5f
    };

    private static final int[] ANNOTATION_PEN_SIZE_NAMES = {
            R.string.viewer_annotation_line_thin,
            R.string.viewer_annotation_line_normal,
            R.string.viewer_annotation_line_thick
    };

    private static final float[] ANNOTATION_TEXT_SCALES = {
            0.85f,
            1.0f,
            1.35f
    };

    private static final int[] ANNOTATION_TEXT_SIZE_NAMES = {
            R.string.viewer_annotation_size_small,
            R.string.viewer_annotation_size_medium,
            R.string.viewer_annotation_size_large
    };

    private final Context context;

    private final LocalStore localStore;

    private final AnnotationStorage annotationStorage;

    private final AnnotationOverlayView annotationOverlayView;

    private final EditText annotationTextEditorView;

    private final Runnable stateChangedAction;

    private String currentDocumentUri;

    /**
     * -1 means no page is set. Editing, saving and restoring all refuse to act while this is
     * negative.
     */
    private int currentPageIndex = -1;

    private boolean annotationEditing;

    private boolean annotationDirty;

    /**
     * True while the move tool replaces drawing; isDrawing reports the inverse.
     */
    private boolean annotationMoveMode;

    /**
     * Set by enterZoomedAnnotationMode, so its zoom runs only once per editing session. setEditing
     * resets it to the caller's value.
     */
    private boolean annotationZoomInitialized;

    /**
     * Index 1 selects the second entry of each array as the default until a stored index is read.
     */
    private int annotationColorIndex = 1;

    private int annotationPenSizeIndex = 1;

    private int annotationTextSizeIndex = 1;

    /**
     * Position of the open text field as fractions of the overlay size. It is kept so the
     * committed text lands where the field was opened.
     */
    private float pendingTextXFraction;

    private float pendingTextYFraction;

    public ViewerAnnotationsLayer(
            View rootView,
            LocalStore localStore,
            Runnable stateChangedAction
    ) {
        this.context = rootView.getContext();
        this.localStore = localStore;
        this.stateChangedAction = stateChangedAction;
        this.annotationStorage = new AnnotationStorage(context);

        this.annotationOverlayView = rootView.findViewById(R.id.annotationOverlayView);
        this.annotationTextEditorView = rootView.findViewById(R.id.annotationTextEditorView);

        // Stored indices are read with the current default and the array length, because they
        // index the arrays above.
        annotationColorIndex = localStore.getLastAnnotationColorIndex(
                annotationColorIndex,
                ANNOTATION_COLORS.length
        );
        annotationPenSizeIndex = localStore.getLastAnnotationPenSizeIndex(
                annotationPenSizeIndex,
                ANNOTATION_PEN_SCALES.length
        );
        annotationTextSizeIndex = localStore.getLastAnnotationTextSizeIndex(
                annotationTextSizeIndex,
                ANNOTATION_TEXT_SCALES.length
        );

        annotationOverlayView.setTool(readStoredAnnotationTool());
        annotationOverlayView.setToolColor(ANNOTATION_COLORS[annotationColorIndex]);
        annotationOverlayView.setPenStrokeScale(ANNOTATION_PEN_SCALES[annotationPenSizeIndex]);
        annotationOverlayView.setTextSizeScale(ANNOTATION_TEXT_SCALES[annotationTextSizeIndex]);
        // Overlay changes mark the page dirty. A text placement opens the floating text field at
        // the given position.
        annotationOverlayView.setChangeListener(this::handleAnnotationChanged);
        annotationOverlayView.setTextPlacementListener(this::showAnnotationTextEditor);
    }

    public AnnotationStorage getStorage() {
        return annotationStorage;
    }

    public AnnotationOverlayView getOverlayView() {
        return annotationOverlayView;
    }

    public boolean isEditing() {
        return annotationEditing;
    }

    public boolean isDirty() {
        return annotationDirty;
    }

    public boolean isDrawing() {
        return !annotationMoveMode;
    }

    /**
     * True only while editing, with auto-zoom enabled, and before the zoom has run in this
     * session.
     */
    public boolean shouldEnterTapToZoom(boolean autoZoomOnEditEnabled) {
        return annotationEditing && autoZoomOnEditEnabled && !annotationZoomInitialized;
    }

    /**
     * Incoming content may replace the page only when nothing is being edited and there are no
     * unsaved changes.
     */
    public boolean canApplyIncomingTransfer() {
        return !annotationEditing && !annotationDirty;
    }

    public void setCurrentPage(
            String currentDocumentUri,
            int currentPageIndex
    ) {
        this.currentDocumentUri = currentDocumentUri;
        this.currentPageIndex = currentPageIndex;
    }

    /**
     * Editing can't start without a page. Every call clears the dirty flag and returns to drawing
     * mode, so unsaved strokes are no longer reported as dirty after this.
     */
    public void setEditing(boolean editing, boolean zoomInitialized) {
        annotationEditing = editing && currentPageIndex >= 0;
        annotationDirty = false;
        annotationMoveMode = false;
        annotationZoomInitialized = zoomInitialized;

        annotationOverlayView.setEditing(annotationEditing);

        stateChangedAction.run();
    }

    public void beginEdit(float x, float y) {
        annotationOverlayView.beginEdit(x, y);
    }

    public void continueEdit(float x, float y) {
        annotationOverlayView.continueEdit(x, y);
    }

    public void finishEdit(float x, float y) {
        annotationOverlayView.finishEdit(x, y);
    }

    public void cancelCurrentEdit() {
        annotationOverlayView.cancelEdit();
    }

    public void enterZoomedAnnotationMode(
            ZoomPanController zoomPanController,
            float touchX,
            float touchY,
            float targetScale
    ) {
        // Does nothing outside editing, without a controller, or once the zoom has already run.
        // Otherwise it switches to the pen in drawing mode before zooming.
        if (!annotationEditing || zoomPanController == null || annotationZoomInitialized) {
            return;
        }

        annotationZoomInitialized = true;
        annotationMoveMode = false;
        annotationOverlayView.setTool(AnnotationOverlayView.Tool.PEN);

        zoomPanController.zoomToPoint(touchX, touchY, targetScale);

        stateChangedAction.run();
    }

    /**
     * Undo and redo always mark the page dirty, even when there was nothing to undo or redo.
     */
    public void undo() {
        annotationOverlayView.undo();
        annotationDirty = true;
        stateChangedAction.run();
    }

    public void redo() {
        annotationOverlayView.redo();
        annotationDirty = true;
        stateChangedAction.run();
    }

    public void clearPage() {
        // An in-progress stroke is cancelled first. The host is notified only when the overlay
        // reports that it cleared something.
        annotationOverlayView.cancelEdit();

        if (annotationOverlayView.clearPage()) {
            stateChangedAction.run();
        }
    }

    public void selectMoveTool() {
        // A visible text field is committed before switching to move mode.
        dismissAnnotationTextEditor(true);
        annotationMoveMode = true;
        stateChangedAction.run();
    }

    public void handlePenToolClick(View anchorView) {
        if (!annotationEditing) {
            return;
        }

        // Tapping the pen button while the pen is already the active drawing tool opens the size
        // menu. Otherwise the tap selects the pen.
        if (!annotationMoveMode && annotationOverlayView.getTool() == AnnotationOverlayView.Tool.PEN) {
            showAnnotationPenSizeMenu(anchorView);
            return;
        }

        selectAnnotationTool(AnnotationOverlayView.Tool.PEN);
    }

    public void handleTextToolClick(View anchorView) {
        if (!annotationEditing) {
            return;
        }

        // Same two-step behavior as the pen button: the first tap selects text, and a second tap
        // opens the text size menu.
        if (!annotationMoveMode && annotationOverlayView.getTool() == AnnotationOverlayView.Tool.TEXT) {
            showAnnotationTextSizeMenu(anchorView);
            return;
        }

        selectAnnotationTool(AnnotationOverlayView.Tool.TEXT);
    }

    public void selectEraserTool() {
        selectAnnotationTool(AnnotationOverlayView.Tool.ERASER);
    }

    public void showAnnotationColorMenu(View anchorView) {
        if (!annotationEditing) {
            return;
        }

        List<ManagerAnchoredMenu.ChoiceItem> choices = new ArrayList<>();

        // Menu entries follow array order, so the index passed to the callback maps straight back
        // into ANNOTATION_COLORS and ANNOTATION_COLOR_NAMES.
        for (int i = 0; i < ANNOTATION_COLORS.length; i++) {
            choices.add(new ManagerAnchoredMenu.ChoiceItem(
                    R.drawable.ic_viewer_color_dot,
                    context.getString(ANNOTATION_COLOR_NAMES[i]),
                    ANNOTATION_COLORS[i]
            ));
        }

        ManagerAnchoredMenu.showChoices(
                anchorView,
                choices,
                annotationColorIndex,
                index -> {
                    annotationColorIndex = index;

                    localStore.setLastAnnotationColorIndex(annotationColorIndex);

                    annotationOverlayView.setToolColor(ANNOTATION_COLORS[annotationColorIndex]);
                    // Running the state action lets renderControls also recolor an open text
                    // field.
                    stateChangedAction.run();
                }
        );
    }

    public void cancelEditingChanges() {
        // The text field is discarded without committing. The overlay then reloads the last saved
        // bitmap for this page.
        dismissAnnotationTextEditor(false);
        annotationOverlayView.cancelEdit();
        restoreSavedAnnotation();
    }

    /**
     * Returns false without saving when no page is set. Pending text is committed and any
     * in-progress stroke is cancelled, so the saved bitmap holds only finished marks.
     */
    public boolean saveCurrentAnnotation(
            Consumer<String> saveFailedAction,
            SaveAction saveSucceededAction
    ) {
        if (currentDocumentUri == null || currentPageIndex < 0) {
            return false;
        }

        dismissAnnotationTextEditor(true);
        annotationOverlayView.cancelEdit();

        try {
            annotationStorage.savePageOverlay(
                    currentDocumentUri,
                    currentPageIndex,
                    annotationOverlayView.getOverlayBitmap()
            );

            annotationDirty = false;
            // saveSucceededAction runs inside the same try. An IOException from it is therefore
            // reported through saveFailedAction like a storage failure, and the method returns
            // false even though dirty is already cleared.
            saveSucceededAction.run();
            return true;
        } catch (IOException exception) {
            // A null exception message falls back to the generic save-failed string.
            saveFailedAction.accept(
                    exception.getMessage() == null
                            ? context.getString(R.string.viewer_annotation_save_failed)
                            : exception.getMessage()
            );
            return false;
        }
    }

    /**
     * Replaces the overlay with whatever storage returns for this page. The dirty flag is left as
     * it is.
     */
    public void restoreSavedAnnotation() {
        if (currentDocumentUri == null || currentPageIndex < 0) {
            return;
        }

        annotationOverlayView.setOverlayBitmap(
                annotationStorage.loadPageOverlay(
                        currentDocumentUri,
                        currentPageIndex
                )
        );

        stateChangedAction.run();
    }

    public void renderControls(
            ViewerTopPanelsBlock topPanelsBlock,
            ViewerBottomPanelsBlock bottomPanelsBlock,
            int inactiveColor
    ) {
        boolean hasPage = currentPageIndex >= 0;

        topPanelsBlock.renderAnnotationState(
                annotationEditing,
                hasPage,
                annotationDirty,
                annotationOverlayView.canUndo(),
                annotationOverlayView.canRedo(),
                hasPage && annotationOverlayView.getOverlayBitmap() != null
        );

        bottomPanelsBlock.renderAnnotationState(
                annotationEditing,
                annotationMoveMode,
                annotationOverlayView.getTool(),
                ANNOTATION_COLORS[annotationColorIndex],
                inactiveColor,
                context.getString(ANNOTATION_COLOR_NAMES[annotationColorIndex])
        );

        // Keeps an open text field in the current color, for example after a choice in the color
        // menu.
        if (annotationTextEditorView.getVisibility() == View.VISIBLE) {
            annotationTextEditorView.setTextColor(ANNOTATION_COLORS[annotationColorIndex]);
        }
    }

    public interface SaveAction {

        void run() throws IOException;
    }

    private void selectAnnotationTool(AnnotationOverlayView.Tool tool) {
        // Switching to any tool except text commits the open text field. Choosing text keeps the
        // field open.
        if (tool != AnnotationOverlayView.Tool.TEXT) {
            dismissAnnotationTextEditor(true);
        }

        annotationMoveMode = false;
        annotationOverlayView.setTool(tool);
        // The enum name is persisted and read back by readStoredAnnotationTool.
        localStore.setLastAnnotationToolName(tool.name());

        stateChangedAction.run();
    }

    private void showAnnotationPenSizeMenu(View anchorView) {
        List<ManagerAnchoredMenu.ChoiceItem> choices = new ArrayList<>();

        for (int nameResId : ANNOTATION_PEN_SIZE_NAMES) {
            choices.add(new ManagerAnchoredMenu.ChoiceItem(
                    R.drawable.ic_viewer_pen,
                    context.getString(nameResId)
            ));
        }

        ManagerAnchoredMenu.showChoices(
                anchorView,
                choices,
                annotationPenSizeIndex,
                index -> {
                    // Unlike the color menu, this callback does not run stateChangedAction.
                    annotationPenSizeIndex = index;

                    localStore.setLastAnnotationPenSizeIndex(annotationPenSizeIndex);

                    annotationOverlayView.setPenStrokeScale(
                            ANNOTATION_PEN_SCALES[annotationPenSizeIndex]
                    );
                }
        );
    }

    private void showAnnotationTextSizeMenu(View anchorView) {
        List<ManagerAnchoredMenu.ChoiceItem> choices = new ArrayList<>();

        for (int nameResId : ANNOTATION_TEXT_SIZE_NAMES) {
            choices.add(new ManagerAnchoredMenu.ChoiceItem(
                    R.drawable.ic_viewer_text,
                    context.getString(nameResId)
            ));
        }

        ManagerAnchoredMenu.showChoices(
                anchorView,
                choices,
                annotationTextSizeIndex,
                index -> {
                    annotationTextSizeIndex = index;

                    localStore.setLastAnnotationTextSizeIndex(annotationTextSizeIndex);

                    annotationOverlayView.setTextSizeScale(
                            ANNOTATION_TEXT_SCALES[annotationTextSizeIndex]
                    );

                    // An open text field is resized to the overlay's new text size in pixels, so
                    // its preview matches the text that will be committed.
                    if (annotationTextEditorView.getVisibility() == View.VISIBLE) {
                        annotationTextEditorView.setTextSize(
                                TypedValue.COMPLEX_UNIT_PX,
                                annotationOverlayView.getTextSize()
                        );
                    }
                }
        );
    }

    private void handleAnnotationChanged() {
        annotationDirty = true;
        stateChangedAction.run();
    }

    /**
     * Any field already open is committed before the field moves.
     */
    private void showAnnotationTextEditor(float xFraction, float yFraction) {
        dismissAnnotationTextEditor(true);

        pendingTextXFraction = xFraction;
        pendingTextYFraction = yFraction;

        FrameLayout.LayoutParams params =
                (FrameLayout.LayoutParams) annotationTextEditorView.getLayoutParams();

        params.gravity = Gravity.TOP | Gravity.START;
        // The fractions become margins from the overlay's top-left corner; for example, 0.25 on an
        // 800 pixel wide overlay gives a leftMargin of 200. The cast assumes the field sits in a
        // FrameLayout.
        params.leftMargin = Math.round(xFraction * annotationOverlayView.getWidth());
        params.topMargin = Math.round(yFraction * annotationOverlayView.getHeight());

        annotationTextEditorView.setLayoutParams(params);
        annotationTextEditorView.setText("");
        annotationTextEditorView.setTextColor(ANNOTATION_COLORS[annotationColorIndex]);
        annotationTextEditorView.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                annotationOverlayView.getTextSize()
        );
        annotationTextEditorView.setVisibility(View.VISIBLE);
        annotationTextEditorView.requestFocus();

        showKeyboard(annotationTextEditorView);
    }

    /**
     * valueOf throws for a stored name that matches no enum constant, and any exception falls back
     * to the pen.
     */
    private AnnotationOverlayView.Tool readStoredAnnotationTool() {
        try {
            return AnnotationOverlayView.Tool.valueOf(
                    localStore.getLastAnnotationToolName(
                            AnnotationOverlayView.Tool.PEN.name()
                    )
            );
        } catch (Exception exception) {
            return AnnotationOverlayView.Tool.PEN;
        }
    }

    /**
     * Returns at once when the field is hidden, so callers can call it at any time. With commit,
     * the field's text, possibly empty, is added at the stored fractions.
     */
    private void dismissAnnotationTextEditor(boolean commit) {
        if (annotationTextEditorView.getVisibility() != View.VISIBLE) {
            return;
        }

        if (commit) {
            annotationOverlayView.addText(
                    annotationTextEditorView.getText() == null
                            ? ""
                            : annotationTextEditorView.getText().toString(),
                    pendingTextXFraction,
                    pendingTextYFraction
            );
        }

        annotationTextEditorView.clearFocus();
        annotationTextEditorView.setText("");
        annotationTextEditorView.setVisibility(View.GONE);

        hideKeyboard(annotationTextEditorView);
    }

    private void showKeyboard(View view) {
        // getSystemService can return null, in which case showing or hiding the keyboard is
        // skipped.
        InputMethodManager inputMethodManager =
                context.getSystemService(InputMethodManager.class);

        if (inputMethodManager != null) {
            inputMethodManager.showSoftInput(view, 0);
        }
    }

    private void hideKeyboard(View view) {
        InputMethodManager inputMethodManager =
                context.getSystemService(InputMethodManager.class);

        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
