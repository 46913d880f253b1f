/*
 * Binds the viewer's top title panel and annotation-edit panel, forwards their clicks to
 * caller-supplied listeners, and draws the title, metadata and annotation-command state. Views are
 * looked up once in the constructor and used by the other methods. Panel switching mirrors the
 * bottom block: while editing, the edit panel replaces the title panel at once, and otherwise only
 * the title panel slides in or out, here through the top edge using a negative offset.
 */
package top.caravan.ui.viewer;

import android.view.View;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import top.caravan.R;

/** 负责顶部标题面板和批注编辑面板的 UI 绑定、状态渲染和入框/出框动画。 */
public class ViewerTopPanelsBlock {

    private final View topControlsPanel;
    private final View topEditControlsPanel;
    private final TextView viewerFileNameView;
    private final TextView viewerMetaView;
    private final MaterialButton reorderButton;
    private final MaterialButton scrollModeButton;
    private final MaterialButton editButton;
    private final MaterialButton undoButton;
    private final MaterialButton redoButton;
    private final MaterialButton clearAnnotationButton;
    private final MaterialButton saveAnnotationButton;
    private final MaterialButton cancelAnnotationButton;
    private final MaterialButton closeViewerButton;

    /**
     * The root must contain a view for every ID used here, because findViewById returns null for a
     * missing ID.
     */
    public ViewerTopPanelsBlock(View root) {
        topControlsPanel = root.findViewById(R.id.topControlsPanel);
        topEditControlsPanel = root.findViewById(R.id.topEditControlsPanel);
        viewerFileNameView = root.findViewById(R.id.viewerFileNameView);
        viewerMetaView = root.findViewById(R.id.viewerMetaView);
        reorderButton = root.findViewById(R.id.reorderButton);
        scrollModeButton = root.findViewById(R.id.scrollModeButton);
        editButton = root.findViewById(R.id.editButton);
        undoButton = root.findViewById(R.id.undoButton);
        redoButton = root.findViewById(R.id.redoButton);
        clearAnnotationButton = root.findViewById(R.id.clearAnnotationButton);
        saveAnnotationButton = root.findViewById(R.id.saveAnnotationButton);
        cancelAnnotationButton = root.findViewById(R.id.cancelAnnotationButton);
        closeViewerButton = root.findViewById(R.id.closeViewerButton);
    }

    public void bindListeners(
            View.OnClickListener onScrollModeClick,
            View.OnClickListener onReorderClick,
            View.OnClickListener onEditClick,
            View.OnClickListener onUndoClick,
            View.OnClickListener onRedoClick,
            View.OnClickListener onClearAnnotationsClick,
            View.OnClickListener onSaveAnnotationsClick,
            View.OnClickListener onCancelAnnotationsClick,
            View.OnClickListener onCloseClick
    ) {
        scrollModeButton.setOnClickListener(onScrollModeClick);
        reorderButton.setOnClickListener(onReorderClick);
        editButton.setOnClickListener(onEditClick);
        undoButton.setOnClickListener(onUndoClick);
        redoButton.setOnClickListener(onRedoClick);
        clearAnnotationButton.setOnClickListener(onClearAnnotationsClick);
        saveAnnotationButton.setOnClickListener(onSaveAnnotationsClick);
        cancelAnnotationButton.setOnClickListener(onCancelAnnotationsClick);
        closeViewerButton.setOnClickListener(onCloseClick);
    }

    public void renderViewerState(
            String title,
            String metadata,
            boolean showMetadata,
            boolean showScrollModeButton,
            int scrollModeIcon,
            CharSequence scrollModeDescription
    ) {
        // The showMetadata flag controls both the metadata line and the reorder button, so the two
        // always appear together.
        viewerFileNameView.setText(title);
        viewerMetaView.setText(metadata);
        viewerMetaView.setVisibility(showMetadata ? View.VISIBLE : View.GONE);
        reorderButton.setVisibility(showMetadata ? View.VISIBLE : View.GONE);
        scrollModeButton.setVisibility(showScrollModeButton ? View.VISIBLE : View.GONE);
        // The scroll-mode icon and description are set even while the button is hidden.
        scrollModeButton.setIconResource(scrollModeIcon);
        scrollModeButton.setContentDescription(scrollModeDescription);
    }

    public void renderAnnotationState(
            boolean editingAnnotations,
            boolean canEditAnnotations,
            boolean hasCurrentPage,
            boolean canUndoCurrentPage,
            boolean canRedoCurrentPage,
            boolean hasCurrentPageAnnotations
    ) {
        // Selection and description track editing, so the same button reads as edit or done.
        editButton.setSelected(editingAnnotations);
        editButton.setContentDescription(
                editButton.getContext().getString(editingAnnotations ? R.string.viewer_annotation_done : R.string.viewer_annotation_edit)
        );
        // The edit button depends only on canEditAnnotations, so it stays usable to leave editing.
        editButton.setEnabled(canEditAnnotations);
        // Undo, redo, clear and cancel require editing mode; save additionally requires edit
        // permission and a current page.
        undoButton.setEnabled(editingAnnotations && canUndoCurrentPage);
        redoButton.setEnabled(editingAnnotations && canRedoCurrentPage);
        clearAnnotationButton.setEnabled(editingAnnotations && hasCurrentPageAnnotations);
        saveAnnotationButton.setEnabled(editingAnnotations && canEditAnnotations && hasCurrentPage);
        cancelAnnotationButton.setEnabled(editingAnnotations);
    }

    public void applyPanelVisibility(boolean editingAnnotation, boolean showControls, long animationDurationMs) {
        // While editing, both panels switch without animation and showControls is ignored.
        if (editingAnnotation) {
            applyPanelVisibility(topControlsPanel, false, false, animationDurationMs);
            applyPanelVisibility(topEditControlsPanel, true, false, animationDurationMs);
            return;
        }

        // The edit panel is hidden at once, so only the title panel gets the slide.
        applyPanelVisibility(topEditControlsPanel, false, false, animationDurationMs);
        applyPanelVisibility(topControlsPanel, showControls, true, animationDurationMs);
    }

    private void applyPanelVisibility(View panel, boolean visible, boolean animateTransition, long durationMs) {
        // The instant path cancels any running slide so that its end action cannot hide the panel
        // later.
        if (!animateTransition) {
            panel.animate().cancel();
            panel.setVisibility(visible ? View.VISIBLE : View.GONE);
            panel.setTranslationY(0f);
            return;
        }
        if (visible) {
            // A fully shown panel is left as it is, so the slide does not restart from above.
            if (panel.getVisibility() == View.VISIBLE && panel.getTranslationY() == 0f) {
                return;
            }
            panel.animate().cancel();
            // Before layout, or with zero height, the panel is shown in place with no slide.
            if (!panel.isLaidOut() || panel.getHeight() <= 0) {
                panel.setVisibility(View.VISIBLE);
                panel.setTranslationY(0f);
                return;
            }
            panel.setVisibility(View.VISIBLE);
            // The slide starts a full height above the resting spot: a 96 px panel moves from -96
            // to 0.
            panel.setTranslationY(-panel.getHeight());
            panel.animate()
                    .translationY(0f)
                    .setDuration(durationMs)
                    .start();
            return;
        }

        // A panel that is already not VISIBLE gets no slide; only its offset is reset.
        if (panel.getVisibility() != View.VISIBLE) {
            panel.setTranslationY(0f);
            return;
        }
        // Cancelling a running show slide lets the hide start from the panel's current offset.
        panel.animate().cancel();
        if (!panel.isLaidOut() || panel.getHeight() <= 0) {
            panel.setVisibility(View.GONE);
            panel.setTranslationY(0f);
            return;
        }
        // The panel slides up by its height; GONE and the offset reset run only when the slide
        // ends normally.
        panel.animate()
                .translationY(-panel.getHeight())
                .setDuration(durationMs)
                .withEndAction(() -> {
                    panel.setVisibility(View.GONE);
                    panel.setTranslationY(0f);
                })
                .start();
    }
}
