/*
 * Shows one PDF page, or a two-page spread, inside a host view kept at A4 proportions, with an
 * annotation overlay loaded from storage in single-page mode only. displayPageOrPlaceholder is the
 * entry point: it switches spread mode first, which restyles the surfaces and resizes the host
 * only when the mode changes, optionally resets zoom, then shows either the placeholder or the
 * rendered page. The twoPageSpread field is shared by sizing, rendering and styling, so it has to
 * be set before those steps run. Render failures surface as the inline message rather than as
 * exceptions.
 */
package top.caravan.ui.viewer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import top.caravan.R;

/** 负责把 PDF 页渲染进 ImageView、占位/错误文案，以及控件的几何布局和 A4/双页 表面形态。 */
public class ViewerPageDisplay {

    /**
     * A page's height is its width times √2, the A4 height-to-width ratio; a spread's height is
     * its width divided by √2.
     */
    private static final float PAGE_HEIGHT_RATIO = (float) Math.sqrt(2f);

    private final Context context;
    private final View pageContentHost;
    private final View pageTransitionBackdrop;
    private final View pageContentSlider;
    private final View documentTouchView;
    private final View noPagePlaceholderHost;
    private final TextView viewerMessageView;
    private final ImageView pdfImageView;
    private final PdfPageRenderer pdfPageRenderer;
    private final ZoomPanController zoomPanController;
    private final AnnotationOverlayView annotationOverlayView;
    private final AnnotationStorage annotationStorage;

    /**
     * Changed only through setTwoPageSpread, which restyles and resizes the host on each change.
     */
    private boolean twoPageSpread;

    public ViewerPageDisplay(
            Context context,
            View pageContentHost,
            View pageTransitionBackdrop,
            View pageContentSlider,
            View documentTouchView,
            View noPagePlaceholderHost,
            TextView viewerMessageView,
            ImageView pdfImageView,
            PdfPageRenderer pdfPageRenderer,
            ZoomPanController zoomPanController,
            AnnotationOverlayView annotationOverlayView,
            AnnotationStorage annotationStorage
    ) {
        this.context = context;
        this.pageContentHost = pageContentHost;
        this.pageTransitionBackdrop = pageTransitionBackdrop;
        this.pageContentSlider = pageContentSlider;
        this.documentTouchView = documentTouchView;
        this.noPagePlaceholderHost = noPagePlaceholderHost;
        this.viewerMessageView = viewerMessageView;
        this.pdfImageView = pdfImageView;
        this.pdfPageRenderer = pdfPageRenderer;
        this.zoomPanController = zoomPanController;
        this.annotationOverlayView = annotationOverlayView;
        this.annotationStorage = annotationStorage;
    }

    public void displayPageOrPlaceholder(String documentKey, int pageIndex, int pageCount, boolean resetZoom, boolean twoPageSpread) {
        setTwoPageSpread(twoPageSpread);
        if (resetZoom) {
            zoomPanController.reset();
        }
        // A negative index or an empty document also takes this branch; the image and overlay are
        // cleared so no stale page stays visible, and the renderer is not called.
        if (pageIndex < 0 || pageIndex >= pageCount) {
            noPagePlaceholderHost.setVisibility(View.VISIBLE);
            pdfImageView.setImageBitmap(null);
            annotationOverlayView.clearOverlayBitmap();
            return;
        }
        noPagePlaceholderHost.setVisibility(View.GONE);
        renderPage(documentKey, pageIndex, pageCount);
    }

    /** 把页面容器收敛到 A4 比例可用区域；双页时收敛到整张双页 A4 表面。 */
    public void updateContentHostSize() {
        // A host that is not attached to a parent is left untouched.
        View parent = (View) pageContentHost.getParent();
        if (parent == null) {
            return;
        }

        int parentWidth = parent.getWidth();
        int parentHeight = parent.getHeight();
        // Until the parent has been measured nothing is resized.
        if (parentWidth <= 0 || parentHeight <= 0) {
            return;
        }

        // The shadow inset is used only for a single page, and it is taken off both sides and off
        // the height alike.
        int shadowSpace = twoPageSpread ? 0 : context.getResources().getDimensionPixelSize(R.dimen.viewer_document_shadow_space);
        int horizontalInset = shadowSpace * 2;
        int availableWidth = Math.max(1, parentWidth - horizontalInset);
        int availableHeight = Math.max(1, parentHeight - horizontalInset);
        int targetWidth = availableWidth;
        // With 1000 × 2000 px available, a single page gets 1000 × 1414; if only 1000 px of height
        // were available, height becomes 1000 and width round(1000 / 1.414) = 707. A spread of
        // width 1000 gets height 707.
        int targetHeight = Math.round(targetWidth * (twoPageSpread ? 1f / PAGE_HEIGHT_RATIO : PAGE_HEIGHT_RATIO));
        if (targetHeight > availableHeight) {
            targetHeight = availableHeight;
            targetWidth = Math.round(targetHeight / (twoPageSpread ? 1f / PAGE_HEIGHT_RATIO : PAGE_HEIGHT_RATIO));
        }

        // Layout params are written back only when they differ, so an unchanged size does not
        // request a new layout.
        ViewGroup.LayoutParams params = pageContentHost.getLayoutParams();
        if (params.width != targetWidth || params.height != targetHeight) {
            params.width = targetWidth;
            params.height = targetHeight;
            pageContentHost.setLayoutParams(params);
        }
        // The touch view is given the same size as the host, so gestures cover exactly the page
        // area.
        ViewGroup.LayoutParams touchParams = documentTouchView.getLayoutParams();
        if (touchParams.width != targetWidth || touchParams.height != targetHeight) {
            touchParams.width = targetWidth;
            touchParams.height = targetHeight;
            documentTouchView.setLayoutParams(touchParams);
        }
        // The zoom controller is notified even when the size did not change.
        zoomPanController.onHostSizeChanged();
    }

    public void hideInlineMessage() {
        viewerMessageView.setVisibility(View.GONE);
    }

    public void showInlineMessage(String message) {
        viewerMessageView.setText(message);
        viewerMessageView.setVisibility(View.VISIBLE);
    }

    public void close() {
        pdfPageRenderer.close();
        annotationOverlayView.clearOverlayBitmap();
        zoomPanController.reset();
    }

    private void renderPage(String documentKey, int pageIndex, int pageCount) {
        try {
            if (twoPageSpread) {
                // In a spread whose first page is the document's last, the second index is -1:
                // pageCount 5 and index 4 give -1.
                int secondPageIndex = pageIndex + 1 < pageCount ? pageIndex + 1 : -1;
                pdfPageRenderer.renderTwoPages(pageIndex, secondPageIndex);
                // Annotations are not shown in a spread; the overlay is cleared and hidden.
                annotationOverlayView.clearOverlayBitmap();
                annotationOverlayView.setVisibility(View.GONE);
                return;
            }

            pdfPageRenderer.renderPage(pageIndex);
            // The overlay is made visible again and given the rendered page's size before its
            // bitmap is loaded, so the strokes line up with the page.
            annotationOverlayView.setVisibility(View.VISIBLE);
            annotationOverlayView.setPageBitmapSize(pdfPageRenderer.getCurrentPageWidth(), pdfPageRenderer.getCurrentPageHeight());
            annotationOverlayView.setOverlayBitmap(annotationStorage.loadPageOverlay(documentKey, pageIndex));
        } catch (Exception exception) {
            // Any failure shows the exception's message, or the generic render-failed string when
            // that message is null; the placeholder stays hidden.
            showInlineMessage(exception.getMessage() == null ? context.getString(R.string.page_render_failed) : exception.getMessage());
        }
    }

    private void setTwoPageSpread(boolean twoPageSpread) {
        // Repeated calls with the same mode skip restyling and resizing on every page change.
        if (this.twoPageSpread == twoPageSpread) {
            return;
        }
        this.twoPageSpread = twoPageSpread;
        applyPageSurfaceMode();
        updateContentHostSize();
    }

    private void applyPageSurfaceMode() {
        // In a spread the host loses its page frame and elevation, and the backdrop takes the app
        // background color.
        if (twoPageSpread) {
            pageContentHost.setBackground(null);
            pageContentHost.setForeground(null);
            pageContentHost.setElevation(0f);
            pageTransitionBackdrop.setBackgroundColor(ContextCompat.getColor(context, R.color.caravan_background));
            pageContentSlider.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
            return;
        }

        // A single page gets the document surface background, a frame foreground and elevation,
        // with surface color behind it.
        pageContentHost.setBackgroundResource(R.drawable.bg_viewer_document_surface);
        pageContentHost.setForeground(ContextCompat.getDrawable(context, R.drawable.fg_viewer_document_frame));
        pageContentHost.setElevation(context.getResources().getDimension(R.dimen.viewer_document_elevation));
        pageTransitionBackdrop.setBackgroundColor(ContextCompat.getColor(context, R.color.caravan_surface));
        pageContentSlider.setBackgroundColor(ContextCompat.getColor(context, R.color.caravan_surface));
    }
}
