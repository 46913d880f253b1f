/*
 * Draws freehand pen and eraser strokes and multi-line text onto a page-sized ARGB overlay bitmap,
 * which is stretched to fill the view. Touch input flows through beginEdit, continueEdit and then
 * finishEdit or cancelEdit. View coordinates are mapped into page-bitmap coordinates, and the
 * in-progress path is only previewed in onDraw until finishEdit commits it to the bitmap. Each
 * change first copies the bitmap onto an undo deque capped at 20 entries, and undo and redo swap
 * whole bitmaps between the two deques. setPageBitmapSize must be called before drawing, because
 * mapping, stroke widths and lazy bitmap creation all depend on it.
 */
package top.caravan.ui.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayDeque;

public class AnnotationOverlayView extends View {
    /**
     * Distance in view pixels that a TEXT touch may drift on either axis and still count as a tap
     * that requests text placement.
     */
    private static final float TEXT_TAP_SLOP = 12f;
    /**
     * Per-deque limit: pushHistoryEntry recycles the oldest snapshot once 20 are held, so undo
     * reaches back at most 20 changes.
     */
    private static final int MAX_HISTORY_ENTRIES = 20;

    public enum Tool {
        PEN,
        TEXT,
        ERASER
    }

    /**
     * Coordinates are fractions of the view's width and height, clamped to 0..1, in the same form
     * addText accepts.
     */
    public interface TextPlacementListener {
        void onTextPlacementRequested(float normalizedX, float normalizedY);
    }

    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private final Rect destinationRect = new Rect();
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint eraserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The newest snapshot sits at the head (addFirst), so undo and redo pop from the head while
     * eviction removes from the tail.
     */
    private final ArrayDeque<Bitmap> undoHistory = new ArrayDeque<>();
    private final ArrayDeque<Bitmap> redoHistory = new ArrayDeque<>();

    private Bitmap overlayBitmap;
    private Path currentPath;
    private Tool tool = Tool.PEN;
    private int toolColor = Color.parseColor("#1868DB");
    /**
     * Gates only beginEdit and finishEdit; continueEdit relies on beginEdit having started a path.
     */
    private boolean editing;
    /**
     * Coordinate space of stroke paths and the size of a lazily created overlay; zero until
     * setPageBitmapSize is called.
     */
    private int pageBitmapWidth;
    private int pageBitmapHeight;
    /**
     * Touch-down point in view pixels, kept so TEXT mode can measure drift against TEXT_TAP_SLOP.
     */
    private float editDownX;
    private float editDownY;
    private boolean currentStrokeMoved;
    private TextPlacementListener textPlacementListener;
    private Runnable changeListener;
    /**
     * Divides stroke widths and text size so they keep the same on-screen size when zoomed; at
     * zoom 2 a pen width of 6 page pixels becomes 3.
     */
    private float displayZoomScale = 1f;
    private float penStrokeScale = 1f;
    private float textSizeScale = 1f;

    public AnnotationOverlayView(Context context) {
        super(context);
        initializePaints();
    }

    public AnnotationOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializePaints();
    }

    public AnnotationOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initializePaints();
    }

    // Takes ownership of the given bitmap: it is copied and then recycled.
    public void setOverlayBitmap(Bitmap bitmap) {
        // Snapshots of the previous overlay would not match the new one, so both histories are
        // recycled first.
        clearHistory();
        // The mutable ARGB_8888 copy is required because a Canvas can only draw into a mutable
        // bitmap; the input is recycled only after the copy exists.
        Bitmap nextOverlayBitmap = bitmap != null ? bitmap.copy(Bitmap.Config.ARGB_8888, true) : null;
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        replaceOverlayBitmap(nextOverlayBitmap);
        invalidate();
    }

    public void clearOverlayBitmap() {
        clearHistory();
        replaceOverlayBitmap(null);
        invalidate();
    }

    /**
     * Returns false when there is no overlay; otherwise the wipe is recorded on the undo deque and
     * can be undone.
     */
    public boolean clearPage() {
        if (overlayBitmap == null || overlayBitmap.isRecycled()) {
            return false;
        }

        pushUndoState();
        currentPath = null;
        overlayBitmap.eraseColor(Color.TRANSPARENT);
        notifyChanged();
        invalidate();
        return true;
    }

    public Bitmap getOverlayBitmap() {
        return overlayBitmap;
    }

    public void setPageBitmapSize(int width, int height) {
        pageBitmapWidth = width;
        pageBitmapHeight = height;
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
    }

    public void setTool(Tool tool) {
        if (tool != null) {
            this.tool = tool;
        }
    }

    public Tool getTool() {
        return tool;
    }

    public void setToolColor(int color) {
        toolColor = color;
        invalidate();
    }

    public void setChangeListener(Runnable changeListener) {
        this.changeListener = changeListener;
    }

    public void setTextPlacementListener(TextPlacementListener textPlacementListener) {
        this.textPlacementListener = textPlacementListener;
    }

    public void setDisplayZoomScale(float displayZoomScale) {
        // The floor of 1 keeps zooming out from enlarging strokes and keeps the divisors in the
        // width and text-size formulas from being zero.
        this.displayZoomScale = Math.max(1f, displayZoomScale);
        invalidate();
    }

    public void setPenStrokeScale(float penStrokeScale) {
        this.penStrokeScale = Math.max(0.1f, penStrokeScale);
        invalidate();
    }

    public void setTextSizeScale(float textSizeScale) {
        this.textSizeScale = Math.max(0.1f, textSizeScale);
        invalidate();
    }

    public boolean canUndo() {
        return !undoHistory.isEmpty();
    }

    public boolean canRedo() {
        return !redoHistory.isEmpty();
    }

    public void undo() {
        if (undoHistory.isEmpty()) {
            return;
        }

        // When there is no overlay, copyBitmap yields null and nothing goes onto redo;
        // replaceOverlayBitmap then recycles the old overlay, leaving only its copy on redo.
        pushHistoryEntry(redoHistory, copyBitmap(overlayBitmap));
        replaceOverlayBitmap(undoHistory.removeFirst());
        notifyChanged();
        invalidate();
    }

    public void redo() {
        if (redoHistory.isEmpty()) {
            return;
        }

        pushHistoryEntry(undoHistory, copyBitmap(overlayBitmap));
        replaceOverlayBitmap(redoHistory.removeFirst());
        notifyChanged();
        invalidate();
    }

    public void beginEdit(float x, float y) {
        if (!editing) {
            return;
        }

        editDownX = x;
        editDownY = y;
        currentStrokeMoved = false;
        // TEXT only records the down point. With no overlay and no page size, no path starts, so
        // continueEdit and finishEdit then do nothing.
        if (tool == Tool.TEXT || !ensureOverlayBitmap()) {
            return;
        }

        // The snapshot is pushed at touch-down. A cancelled stroke pops it again in cancelEdit, so
        // the redo history is cleared only once the stroke is finished.
        pushHistoryEntry(undoHistory, copyBitmap(overlayBitmap));
        currentPath = new Path();
        // The path is stored in page-bitmap coordinates, and drawCurrentPath scales it back to the
        // view for the preview.
        currentPath.moveTo(mapX(x), mapY(y));
        invalidate();
    }

    public void continueEdit(float x, float y) {
        if (tool == Tool.TEXT) {
            // Once the drift exceeds the slop the flag stays true, so returning near the down
            // point still does not count as a tap.
            currentStrokeMoved = currentStrokeMoved
                    || Math.abs(x - editDownX) > TEXT_TAP_SLOP
                    || Math.abs(y - editDownY) > TEXT_TAP_SLOP;
            return;
        }

        // Null when beginEdit returned early, for example because editing was off or no bitmap
        // could be created.
        if (currentPath == null) {
            return;
        }

        currentStrokeMoved = true;
        currentPath.lineTo(mapX(x), mapY(y));
        invalidate();
    }

    public void finishEdit(float x, float y) {
        if (!editing) {
            return;
        }

        if (tool == Tool.TEXT) {
            // Only a tap with no drift past the slop requests placement, normalized by the view
            // size; a zero-sized view sends nothing.
            if (!currentStrokeMoved && textPlacementListener != null && getWidth() > 0 && getHeight() > 0) {
                textPlacementListener.onTextPlacementRequested(clamp01(x / getWidth()), clamp01(y / getHeight()));
            }
            return;
        }

        if (overlayBitmap == null || currentPath == null) {
            return;
        }

        // A committed stroke is a new edit, so redo snapshots no longer apply.
        recycleHistory(redoHistory);
        Canvas canvas = new Canvas(overlayBitmap);
        // Both width getters also set width on the paint (the pen one sets color too), so the
        // drawPath and dot below use current values.
        float strokeWidth = tool == Tool.ERASER ? getEraserStrokeWidth() : getPenStrokeWidth();
        if (currentStrokeMoved) {
            currentPath.lineTo(mapX(x), mapY(y));
            // Eraser paint uses the CLEAR transfer mode, so its path sets the covered pixels to
            // transparent.
            canvas.drawPath(currentPath, tool == Tool.ERASER ? eraserPaint : strokePaint);
        } else {
            // A tap with no movement draws a filled dot, half the stroke width in radius, because
            // a path holding only a moveTo renders nothing. The dot is filled, since a stroked
            // circle would reach a full stroke width out.
            float radius = strokeWidth / 2f;
            // A copy is made so switching to FILL does not change the shared stroke paint used by
            // later previews.
            Paint dotPaint = new Paint(tool == Tool.ERASER ? eraserPaint : strokePaint);
            dotPaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(mapX(x), mapY(y), radius, dotPaint);
        }
        currentPath = null;
        notifyChanged();
        invalidate();
    }

    public void cancelEdit() {
        if (currentPath != null) {
            // Pops the snapshot beginEdit pushed, so a cancelled stroke leaves no undo entry. The
            // stroke was only previewed, never drawn into the bitmap, so restoring the snapshot
            // keeps the same pixels and recycles the current bitmap.
            Bitmap previousBitmap = undoHistory.pollFirst();
            currentPath = null;
            if (previousBitmap != null) {
                replaceOverlayBitmap(previousBitmap);
            }
            invalidate();
        }
    }

    /**
     * Null or blank text is ignored. If no overlay exists yet, one is created at page size.
     */
    public void addText(String text, float normalizedX, float normalizedY) {
        if (text == null || text.isBlank() || !ensureOverlayBitmap()) {
            return;
        }

        pushUndoState();
        Canvas canvas = new Canvas(overlayBitmap);
        textPaint.setColor(toolColor);
        textPaint.setTextSize(getTextSize());

        float x = clamp01(normalizedX) * overlayBitmap.getWidth();
        // ascent() is negative, so subtracting it moves the baseline down so the top of the first
        // line sits at the tapped point; with y 200 and ascent -40 the baseline is 240.
        float y = clamp01(normalizedY) * overlayBitmap.getHeight() - textPaint.ascent();
        float lineHeight = textPaint.getFontSpacing();
        // Carriage returns are dropped so CRLF text splits like LF, and the -1 limit keeps empty
        // lines so a blank middle line still pushes the following lines down one lineHeight.
        String[] lines = text.replace("\r", "").split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], x, y + lineHeight * i, textPaint);
        }
        notifyChanged();
        invalidate();
    }

    public float getTextSize() {
        // Page pixels: at least 48, or 4% of the page height if larger. A 2000-pixel page gives
        // 80, which at zoom 2 and text scale 1 becomes 40.
        return Math.max(48f, pageBitmapHeight * 0.04f) * textSizeScale / displayZoomScale;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (overlayBitmap != null && !overlayBitmap.isRecycled()) {
            // The bitmap is stretched over the full view bounds, matching the proportional mapping
            // that mapX and mapY use.
            destinationRect.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(overlayBitmap, null, destinationRect, bitmapPaint);
        }

        drawCurrentPath(canvas);
    }

    private void initializePaints() {
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);

        // The eraser inherits the stroke style and round cap and join, then gains CLEAR so it
        // removes pixels instead of painting.
        eraserPaint.set(strokePaint);
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setSubpixelText(true);
        textPaint.setLinearText(true);
    }

    private void drawCurrentPath(Canvas canvas) {
        // Without a page or view size the scale factors below would divide by zero or be zero.
        if (currentPath == null || pageBitmapWidth <= 0 || pageBitmapHeight <= 0 || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }

        Paint paint = tool == Tool.ERASER ? eraserPaint : strokePaint;
        paint.setColor(toolColor);
        paint.setStrokeWidth(tool == Tool.ERASER ? getEraserStrokeWidth() : getPenStrokeWidth());
        canvas.save();
        // Converts page-bitmap coordinates to view pixels; a 1000-pixel-wide page in a 500-pixel
        // view scales by 0.5.
        canvas.scale(getWidth() / (float) pageBitmapWidth, getHeight() / (float) pageBitmapHeight);
        canvas.drawPath(currentPath, paint);
        canvas.restore();
    }

    private boolean ensureOverlayBitmap() {
        if (overlayBitmap != null) {
            return true;
        }
        if (pageBitmapWidth <= 0 || pageBitmapHeight <= 0) {
            return false;
        }

        // A new ARGB_8888 bitmap starts fully transparent, so the page beneath shows through until
        // something is drawn.
        replaceOverlayBitmap(Bitmap.createBitmap(pageBitmapWidth, pageBitmapHeight, Bitmap.Config.ARGB_8888));
        return true;
    }

    /**
     * Used by clearPage and addText: the change is recorded for undo and any redo history is
     * discarded.
     */
    private void pushUndoState() {
        pushHistoryEntry(undoHistory, copyBitmap(overlayBitmap));
        recycleHistory(redoHistory);
    }

    private void pushHistoryEntry(ArrayDeque<Bitmap> history, Bitmap bitmap) {
        // copyBitmap returns null when there is no overlay, and such entries are never stored.
        if (bitmap == null) {
            return;
        }
        if (history.size() >= MAX_HISTORY_ENTRIES) {
            Bitmap oldestEntry = history.removeLast();
            if (!oldestEntry.isRecycled()) {
                oldestEntry.recycle();
            }
        }
        history.addFirst(bitmap);
    }

    private void clearHistory() {
        recycleHistory(undoHistory);
        recycleHistory(redoHistory);
        currentPath = null;
    }

    private void recycleHistory(ArrayDeque<Bitmap> history) {
        while (!history.isEmpty()) {
            Bitmap bitmap = history.removeFirst();
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    private Bitmap copyBitmap(Bitmap bitmap) {
        return bitmap != null ? bitmap.copy(Bitmap.Config.ARGB_8888, true) : null;
    }

    private void replaceOverlayBitmap(Bitmap bitmap) {
        // The same instance is not recycled, since it stays in use as the overlay.
        if (overlayBitmap != null && overlayBitmap != bitmap && !overlayBitmap.isRecycled()) {
            overlayBitmap.recycle();
        }
        overlayBitmap = bitmap;
    }

    private void notifyChanged() {
        if (changeListener != null) {
            changeListener.run();
        }
    }

    private float mapX(float x) {
        // Turns view x into page x through a clamped fraction, and Math.max guards against a zero
        // width. x 300 in a 600-pixel view with a 1200-pixel page gives 600.
        return clamp01(x / Math.max(1f, getWidth())) * pageBitmapWidth;
    }

    private float mapY(float y) {
        return clamp01(y / Math.max(1f, getHeight())) * pageBitmapHeight;
    }

    private float getPenStrokeWidth() {
        strokePaint.setColor(toolColor);
        // Page pixels: at least 4, or 0.3% of the shorter page side, then scaled. A 1500 shorter
        // side gives 4.5, and pen scale 2 at zoom 1 gives 9.
        strokePaint.setStrokeWidth(Math.max(4f, Math.min(pageBitmapWidth, pageBitmapHeight) * 0.003f) * penStrokeScale / displayZoomScale);
        return strokePaint.getStrokeWidth();
    }

    private float getEraserStrokeWidth() {
        // At least 12, or 1% of the shorter side; unlike the pen, penStrokeScale does not affect
        // it.
        eraserPaint.setStrokeWidth(Math.max(12f, Math.min(pageBitmapWidth, pageBitmapHeight) * 0.01f) / displayZoomScale);
        return eraserPaint.getStrokeWidth();
    }

    private float clamp01(float value) {
        return Math.max(0f, Math.min(1f, value));
    }
}
