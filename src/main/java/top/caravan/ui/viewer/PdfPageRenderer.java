/*
 * Renders pages of a PDF, opened from a content URI, into bitmaps shown in a single ImageView,
 * either one page at a time or as a two-page spread on a decorated background. open must succeed
 * before rendering, because renderPage and renderTwoPages silently do nothing while no renderer is
 * open. The renderer, its file descriptor and the displayed bitmap are the shared state. Each
 * render recycles the previous bitmap, and close releases all three. The reported page width and
 * height are those of the last displayed bitmap, so they include the render scale and any spread
 * margins.
 */
package top.caravan.ui.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import java.io.IOException;

import top.caravan.R;

public class PdfPageRenderer {

    private final Context context;

    private final ImageView imageView;

    private PdfRenderer pdfRenderer;

    private ParcelFileDescriptor fileDescriptor;

    private Bitmap currentBitmap;

    private String currentDocumentUri;

    public PdfPageRenderer(
            Context context,
            ImageView imageView
    ) {
        this.context = context;
        this.imageView = imageView;
    }

    /**
     * Reopening the URI that is already open does nothing, so callers can call this on every page
     * change. Any other URI first releases the current renderer, descriptor and bitmap. A null
     * descriptor from the resolver becomes an IOException, and the renderer stays closed.
     */
    public void open(String documentUri) throws IOException {
        if (documentUri.equals(currentDocumentUri) && pdfRenderer != null) {
            return;
        }

        close();

        Uri uri = Uri.parse(documentUri);

        fileDescriptor = context
                .getContentResolver()
                .openFileDescriptor(uri, "r");

        if (fileDescriptor == null) {
            throw new IOException("File descriptor is null.");
        }

        pdfRenderer = new PdfRenderer(fileDescriptor);

        // The URI is recorded only after the renderer is created, so the early-return check above
        // can't match a document that failed to open.
        currentDocumentUri = documentUri;
    }

    public boolean isOpen() {
        return pdfRenderer != null;
    }

    public int getPageCount() {
        if (pdfRenderer == null) {
            return 0;
        }

        return pdfRenderer.getPageCount();
    }

    /**
     * Width in pixels of the bitmap last shown, or 0 when there is none. After a spread this is
     * the whole spread, including gap, inset and shadow room, not a single page.
     */
    public int getCurrentPageWidth() {
        if (currentBitmap == null) {
            return 0;
        }

        return currentBitmap.getWidth();
    }

    public int getCurrentPageHeight() {
        if (currentBitmap == null) {
            return 0;
        }

        return currentBitmap.getHeight();
    }

    public void renderPage(int pageIndex) {
        if (pdfRenderer == null) {
            return;
        }

        recycleCurrentBitmap();

        currentBitmap = renderBitmap(pageIndex);
        imageView.setImageBitmap(currentBitmap);
    }

    /**
     * A right index outside 0 to pageCount-1, such as -1 or the index past the last page, yields a
     * spread that holds the left page alone. The left index is not checked, so it must be a valid
     * page.
     */
    public void renderTwoPages(int leftPageIndex, int rightPageIndex) {
        if (pdfRenderer == null) {
            return;
        }

        recycleCurrentBitmap();

        Bitmap leftBitmap = renderBitmap(leftPageIndex);
        Bitmap rightBitmap = rightPageIndex >= 0 && rightPageIndex < getPageCount()
                ? renderBitmap(rightPageIndex)
                : null;

        currentBitmap = renderSpreadBitmap(leftBitmap, rightBitmap);

        // The two page bitmaps are recycled once they are composited, since only the spread is
        // displayed.
        leftBitmap.recycle();
        if (rightBitmap != null) {
            rightBitmap.recycle();
        }

        imageView.setImageBitmap(currentBitmap);
    }

    public void close() {
        // The renderer is closed before its descriptor, since the renderer reads through it.
        closeRenderer();
        closeFileDescriptor();
        recycleCurrentBitmap();

        currentDocumentUri = null;
    }

    private void closeRenderer() {
        if (pdfRenderer == null) {
            return;
        }

        pdfRenderer.close();
        pdfRenderer = null;
    }

    private void closeFileDescriptor() {
        if (fileDescriptor == null) {
            return;
        }

        // A failure while closing the descriptor is ignored, so close can still clear the field
        // and recycle the bitmap.
        try {
            fileDescriptor.close();
        } catch (IOException ignored) {

        }

        fileDescriptor = null;
    }

    private void recycleCurrentBitmap() {
        if (currentBitmap == null) {
            return;
        }

        currentBitmap.recycle();
        currentBitmap = null;
    }

    private Bitmap renderBitmap(int pageIndex) {
        // try-with-resources closes the page before returning. PdfRenderer allows only one open
        // page at a time, and renderTwoPages relies on this to open its second page.
        try (PdfRenderer.Page page = pdfRenderer.openPage(pageIndex)) {

            // Pages are rendered at twice their size in points, so a 612 by 792 page gives a 1224
            // by 1584 bitmap.
            float renderScale = 2.0f;

            Bitmap bitmap = Bitmap.createBitmap(
                    (int) (page.getWidth() * renderScale),
                    (int) (page.getHeight() * renderScale),
                    Bitmap.Config.ARGB_8888
            );

            // The bitmap is filled with the surface color first because render draws over the
            // existing pixels, so blank page areas show this color rather than staying
            // transparent.
            bitmap.eraseColor(ContextCompat.getColor(
                    context,
                    R.color.caravan_surface
            ));

            page.render(
                    bitmap,
                    null,
                    null,
                    PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY
            );

            return bitmap;
        }
    }

    /**
     * Lays the pages side by side with an inset on every side and extra room below for the shadow.
     * Inset and border width are at least 1 pixel. For example, with both pages 1224 by 1584, gap
     * 16, inset 8, shadow blur 12 and offset 4, width = 1224 + 1224 + 16 + 16 = 2480 and height =
     * 1584 + 16 + 4 + max(1, 6) = 1610.
     */
    private Bitmap renderSpreadBitmap(Bitmap leftBitmap, Bitmap rightBitmap) {
        int gapPixels = context.getResources()
                .getDimensionPixelSize(R.dimen.viewer_page_spread_gap);
        int insetPixels = Math.max(1, context.getResources()
                .getDimensionPixelSize(R.dimen.viewer_page_spread_inset));
        int borderWidth = Math.max(1, context.getResources()
                .getDimensionPixelSize(R.dimen.viewer_page_spread_border_width));
        int shadowRadius = context.getResources()
                .getDimensionPixelSize(R.dimen.viewer_page_spread_shadow_blur);
        int shadowOffsetY = context.getResources()
                .getDimensionPixelSize(R.dimen.viewer_page_spread_shadow_offset_y);

        int spreadWidth = leftBitmap.getWidth()
                + (rightBitmap == null ? 0 : rightBitmap.getWidth() + gapPixels)
                + insetPixels * 2;
        int spreadHeight = Math.max(
                leftBitmap.getHeight(),
                rightBitmap == null ? 0 : rightBitmap.getHeight()
        ) + insetPixels * 2 + shadowOffsetY + Math.max(1, shadowRadius / 2);

        Bitmap spreadBitmap = Bitmap.createBitmap(
                spreadWidth,
                spreadHeight,
                Bitmap.Config.ARGB_8888
        );
        spreadBitmap.eraseColor(ContextCompat.getColor(
                context,
                R.color.caravan_background
        ));

        Canvas canvas = new Canvas(spreadBitmap);

        Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setColor(ContextCompat.getColor(context, R.color.caravan_surface));
        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setShadowLayer(
                shadowRadius,
                0,
                shadowOffsetY,
                ContextCompat.getColor(context, R.color.caravan_panel_shadow)
        );

        Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(ContextCompat.getColor(context, R.color.caravan_border));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderWidth);

        // Both pages use the same top inset, so a shorter right page is aligned to the top.
        drawPage(canvas, leftBitmap, insetPixels, insetPixels, shadowPaint, borderPaint);

        if (rightBitmap != null) {
            drawPage(
                    canvas,
                    rightBitmap,
                    insetPixels + leftBitmap.getWidth() + gapPixels,
                    insetPixels,
                    shadowPaint,
                    borderPaint
            );
        }

        return spreadBitmap;
    }

    /**
     * The shadow paint fills the page rectangle first, so only its shadow shows around the bitmap
     * drawn over it. The border is drawn last, on top of the page.
     */
    private void drawPage(
            Canvas canvas,
            Bitmap pageBitmap,
            int x,
            int y,
            Paint shadowPaint,
            Paint borderPaint
    ) {
        int right = x + pageBitmap.getWidth();
        int bottom = y + pageBitmap.getHeight();
        // Moving the border in by half the stroke width keeps the stroke, which is centered on the
        // rectangle edge, inside the page. A 2 pixel border, for example, is moved in by 1 pixel
        // on each side.
        float inset = borderPaint.getStrokeWidth() / 2f;

        canvas.drawRect(x, y, right, bottom, shadowPaint);
        canvas.drawBitmap(pageBitmap, x, y, null);
        canvas.drawRect(
                x + inset,
                y + inset,
                right - inset,
                bottom - inset,
                borderPaint
        );
    }
}
