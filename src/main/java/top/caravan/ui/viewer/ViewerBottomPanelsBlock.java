/*
 * Binds the viewer's bottom page-navigation panel and annotation tool panel, forwards their clicks
 * to caller-supplied listeners, and draws navigation and tool state onto the buttons. The
 * constructor looks up every view once from a root layout, and the other methods work only on
 * those cached references after that. Panel switching keeps the two panels apart: while
 * annotations are edited the tool panel replaces the page controls at once, and otherwise only the
 * page-controls panel slides up from or down past the bottom edge over the given duration.
 */
package top.caravan.ui.viewer;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import top.caravan.R;

/** 负责底部页码面板和底部批注工具面板的 UI 绑定、状态渲染和入框/出框动画。 */
public class ViewerBottomPanelsBlock {

    private final View annotationToolsPanel;
    private final View bottomControlsPanel;
    private final MaterialButton moveToolButton;
    private final MaterialButton penToolButton;
    private final MaterialButton textToolButton;
    private final MaterialButton eraserToolButton;
    private final MaterialButton colorButton;
    private final MaterialButton firstButton;
    private final MaterialButton previousButton;
    private final TextView pageIndicatorView;
    private final MaterialButton nextButton;
    private final MaterialButton lastButton;

    /**
     * The root must contain a view for every ID used here, because findViewById returns null for a
     * missing ID and the later calls on that field would then fail.
     */
    public ViewerBottomPanelsBlock(View root) {
        annotationToolsPanel = root.findViewById(R.id.annotationToolsPanel);
        bottomControlsPanel = root.findViewById(R.id.bottomControlsPanel);
        moveToolButton = root.findViewById(R.id.moveToolButton);
        penToolButton = root.findViewById(R.id.penToolButton);
        textToolButton = root.findViewById(R.id.textToolButton);
        eraserToolButton = root.findViewById(R.id.eraserToolButton);
        colorButton = root.findViewById(R.id.colorButton);
        firstButton = root.findViewById(R.id.firstButton);
        previousButton = root.findViewById(R.id.previousButton);
        pageIndicatorView = root.findViewById(R.id.pageIndicatorView);
        nextButton = root.findViewById(R.id.nextButton);
        lastButton = root.findViewById(R.id.lastButton);
    }

    /**
     * Each listener is attached to exactly one view, and the middle listener goes to the page
     * indicator text rather than to a button.
     */
    public void bindListeners(
            View.OnClickListener onSelectMoveTool,
            View.OnClickListener onSelectPenTool,
            View.OnClickListener onSelectTextTool,
            View.OnClickListener onSelectEraserTool,
            View.OnClickListener onPickColor,
            View.OnClickListener onFirst,
            View.OnClickListener onPrevious,
            View.OnClickListener onMiddleClick,
            View.OnClickListener onNext,
            View.OnClickListener onLast
    ) {
        moveToolButton.setOnClickListener(onSelectMoveTool);
        penToolButton.setOnClickListener(onSelectPenTool);
        textToolButton.setOnClickListener(onSelectTextTool);
        eraserToolButton.setOnClickListener(onSelectEraserTool);
        colorButton.setOnClickListener(onPickColor);
        firstButton.setOnClickListener(onFirst);
        previousButton.setOnClickListener(onPrevious);
        pageIndicatorView.setOnClickListener(onMiddleClick);
        nextButton.setOnClickListener(onNext);
        lastButton.setOnClickListener(onLast);
    }

    public void renderNavigationState(
            boolean canGoFirst,
            boolean canGoPrevious,
            boolean canGoNext,
            boolean canGoLast,
            CharSequence indicatorText
    ) {
        // INVISIBLE keeps a hidden button's layout space, so the indicator and the remaining
        // buttons stay in place when the edge buttons disappear.
        firstButton.setVisibility(canGoFirst ? View.VISIBLE : View.INVISIBLE);
        previousButton.setVisibility(canGoPrevious ? View.VISIBLE : View.INVISIBLE);
        nextButton.setVisibility(canGoNext ? View.VISIBLE : View.INVISIBLE);
        lastButton.setVisibility(canGoLast ? View.VISIBLE : View.INVISIBLE);
        pageIndicatorView.setText(indicatorText);
    }

    /**
     * Changes only the indicator text and leaves the visibility of the navigation buttons as it
     * was.
     */
    public void setPageIndicatorText(CharSequence indicatorText) {
        pageIndicatorView.setText(indicatorText);
    }

    /** 二态渲染：移动模式（无工具选中），或某一工具模式（其余皆未选中）。 */
    public void renderAnnotationState(
            boolean editing,
            boolean moveSelected,
            AnnotationOverlayView.Tool tool,
            int activeColor,
            int inactiveColor,
            CharSequence colorDescription
    ) {
        // When moveSelected is true, every tool button is deselected whatever tool holds; with
        // moveSelected false and tool PEN, only the pen button is selected.
        moveToolButton.setSelected(moveSelected);
        penToolButton.setSelected(!moveSelected && tool == AnnotationOverlayView.Tool.PEN);
        textToolButton.setSelected(!moveSelected && tool == AnnotationOverlayView.Tool.TEXT);
        eraserToolButton.setSelected(!moveSelected && tool == AnnotationOverlayView.Tool.ERASER);
        // Enabled state follows editing alone, so selection can still show while all buttons are
        // disabled.
        moveToolButton.setEnabled(editing);
        penToolButton.setEnabled(editing);
        textToolButton.setEnabled(editing);
        eraserToolButton.setEnabled(editing);
        colorButton.setEnabled(editing);
        colorButton.setContentDescription(colorDescription);
        // The color icon is tinted with activeColor while editing and with inactiveColor
        // otherwise, while the description is always updated.
        colorButton.setIconTint(ColorStateList.valueOf(editing ? activeColor : inactiveColor));
    }

    public void applyPanelVisibility(boolean editingAnnotation, boolean showBottomPanel, long durationMs) {
        // While editing, both panels switch without animation and showBottomPanel is ignored; the
        // tool panel always appears.
        if (editingAnnotation) {
            applyPanelVisibility(bottomControlsPanel, false, false, durationMs);
            applyPanelVisibility(annotationToolsPanel, true, false, durationMs);
            return;
        }

        // The tool panel is hidden at once, so only the page controls get the slide.
        applyPanelVisibility(annotationToolsPanel, false, false, durationMs);
        applyPanelVisibility(bottomControlsPanel, showBottomPanel, true, durationMs);
    }

    private void applyPanelVisibility(View panel, boolean visible, boolean animateTransition, long durationMs) {
        // The instant path cancels any running slide so that its end action cannot hide the panel
        // later, then clears the offset.
        if (!animateTransition) {
            panel.animate().cancel();
            panel.setVisibility(visible ? View.VISIBLE : View.GONE);
            panel.setTranslationY(0f);
            return;
        }
        if (visible) {
            // Already fully shown; returning early avoids restarting the slide from the bottom. A
            // hide slide that has not moved yet is cancelled, so it can't set the panel GONE.
            if (panel.getVisibility() == View.VISIBLE && panel.getTranslationY() == 0f) {
                panel.animate().cancel();
                return;
            }
            panel.animate().cancel();
            // Before layout, or with zero height, there is no distance to slide, so the panel is
            // shown in place.
            if (!panel.isLaidOut() || panel.getHeight() <= 0) {
                panel.setVisibility(View.VISIBLE);
                panel.setTranslationY(0f);
                return;
            }
            panel.setVisibility(View.VISIBLE);
            // The slide starts a full panel height below the resting spot: a 120 px panel starts
            // at 120 and reaches 0 after durationMs.
            panel.setTranslationY(panel.getHeight());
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
        // Setting GONE and clearing the offset runs only when the slide ends normally; a cancelled
        // slide leaves the panel VISIBLE at a partial offset for the next call to handle.
        panel.animate()
                .translationY(panel.getHeight())
                .setDuration(durationMs)
                .withEndAction(() -> {
                    panel.setVisibility(View.GONE);
                    panel.setTranslationY(0f);
                })
                .start();
    }
}
