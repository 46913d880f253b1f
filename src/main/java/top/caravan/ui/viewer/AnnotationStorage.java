/*
 * Stores a document's annotation overlays as one PNG per page, in a directory under the app's
 * files dir whose name is the SHA-256 hex of the document uid. Every save or delete rewrites a
 * small manifest holding a millisecond timestamp. exportDocument reads every page file in name
 * order into an AnnotationBundle with a digest over page indices and bytes plus a total byte
 * count. importDocument wipes a directory and writes a bundle's pages and timestamp back, so an
 * exported bundle can be restored through it.
 */
package top.caravan.ui.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import top.caravan.core.AnnotationBundle;
import top.caravan.core.Protocol;

public class AnnotationStorage {
    /**
     * The name lacks the "page-" prefix, so the page listing never picks up the manifest.
     */
    private static final String MANIFEST_FILE_NAME = "updated-at.txt";

    private final File rootDirectory;

    public AnnotationStorage(Context context) {
        rootDirectory = new File(context.getFilesDir(), "annotations");
    }

    public Bitmap loadPageOverlay(String documentUid, int pageIndex) {
        File file = getPageOverlayFile(documentUid, pageIndex);
        if (!file.isFile()) {
            return null;
        }
        // Returns null when no file exists, and BitmapFactory also returns null when the file
        // cannot be decoded.
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    public void savePageOverlay(String documentUid, int pageIndex, Bitmap overlayBitmap) throws IOException {
        File documentDirectory = getDocumentDirectory(documentUid);
        File file = getPageOverlayFile(documentUid, pageIndex);
        if (!documentDirectory.exists() && !documentDirectory.mkdirs()) {
            throw new IOException("Failed to create annotations directory.");
        }
        // A null bitmap means the page has no annotations: its file is deleted and the timestamp
        // is still bumped, so the change is visible through updatedAt.
        if (overlayBitmap == null) {
            if (file.exists() && !file.delete()) {
                throw new IOException("Failed to delete page annotation.");
            }
            writeUpdatedAt(documentDirectory, System.currentTimeMillis());
            return;
        }
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality argument, so transparent overlay pixels
            // survive the round trip.
            if (!overlayBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)) {
                throw new IOException("Failed to save page annotation.");
            }
        }
        writeUpdatedAt(documentDirectory, System.currentTimeMillis());
    }

    public boolean hasAnnotations(String documentUid) {
        return getDocumentAnnotationInfo(documentUid).hasAnnotations();
    }

    public Protocol.AnnotationInfo getDocumentAnnotationInfo(String documentUid) {
        try {
            return exportDocument(documentUid).annotationInfo();
        } catch (IOException ignored) {
            // A read failure is reported as no annotations with zero timestamp, empty digest and
            // zero bytes.
            return new Protocol.AnnotationInfo(false, 0L, "", 0L);
        }
    }

    public AnnotationBundle exportDocument(String documentUid) throws IOException {
        File documentDirectory = getDocumentDirectory(documentUid);
        List<File> pageFiles = listPageOverlayFiles(documentDirectory);
        long updatedAt = readUpdatedAt(documentDirectory);
        // A missing or unreadable manifest yields 0, so the newest page file's modification time
        // is used instead.
        if (updatedAt <= 0L) {
            updatedAt = readLatestPageUpdatedAt(pageFiles);
        }
        // With no pages the result says no annotations, with an empty digest and zero bytes, but
        // keeps updatedAt so a deletion still carries a timestamp.
        if (pageFiles.isEmpty()) {
            return new AnnotationBundle(new Protocol.AnnotationInfo(false, updatedAt, "", 0L), Collections.emptyList());
        }

        List<AnnotationBundle.PageData> pages = new ArrayList<>(pageFiles.size());
        MessageDigest digest = createDigest();
        long totalBytes = 0L;
        for (File pageFile : pageFiles) {
            byte[] bytes = readFileBytes(pageFile);
            int pageIndex = readPageIndex(pageFile.getName());
            totalBytes += bytes.length;
            // The page index is hashed before the bytes, so the same image moved to another page
            // changes the digest.
            updateDigest(digest, pageIndex, bytes);
            pages.add(new AnnotationBundle.PageData(pageIndex, bytes));
        }

        Protocol.AnnotationInfo annotationInfo = new Protocol.AnnotationInfo(
                true,
                updatedAt,
                digestToString(digest.digest()),
                totalBytes
        );
        return new AnnotationBundle(annotationInfo, pages);
    }

    public void importDocument(String documentUid, AnnotationBundle bundle) throws IOException {
        File documentDirectory = getDocumentDirectory(documentUid);
        if (!documentDirectory.exists() && !documentDirectory.mkdirs()) {
            throw new IOException("Failed to create annotations directory.");
        }

        // Deletes every plain file, manifest included, so pages absent from the bundle do not
        // survive the import.
        clearDocumentDirectory(documentDirectory);

        for (AnnotationBundle.PageData pageData : bundle.pages()) {
            File pageFile = getPageOverlayFile(documentUid, pageData.pageIndex());
            try (FileOutputStream outputStream = new FileOutputStream(pageFile)) {
                outputStream.write(pageData.pngBytes());
            }
        }
        writeUpdatedAt(documentDirectory, bundle.annotationInfo().updatedAt());
    }

    private File getPageOverlayFile(String documentUid, int pageIndex) {
        return new File(
                getDocumentDirectory(documentUid),
                String.format(Locale.ROOT, "page-%04d.png", pageIndex + 1)
        );
    }

    private File getDocumentDirectory(String documentUid) {
        return new File(rootDirectory, hash(documentUid));
    }

    private List<File> listPageOverlayFiles(File documentDirectory) {
        File[] files = documentDirectory.listFiles(file -> file.isFile() && isPageOverlayFile(file.getName()));
        if (files == null || files.length == 0) {
            return Collections.emptyList();
        }

        // Name order fixes the order of bytes fed into the digest, so identical page sets always
        // hash the same.
        Arrays.sort(files, (left, right) -> left.getName().compareTo(right.getName()));
        return Arrays.asList(files);
    }

    private boolean isPageOverlayFile(String fileName) {
        return fileName.startsWith("page-") && fileName.endsWith(".png");
    }

    private int readPageIndex(String fileName) {
        // Strips the prefix and suffix and converts back to a zero-based index; "page-0012.png"
        // gives 11.
        String pageNumber = fileName.substring("page-".length(), fileName.length() - ".png".length());
        return Integer.parseInt(pageNumber) - 1;
    }

    private void clearDocumentDirectory(File documentDirectory) throws IOException {
        File[] files = documentDirectory.listFiles();
        if (files == null) {
            return;
        }

        for (File file : files) {
            if (file.isFile() && !file.delete()) {
                throw new IOException("Failed to replace page annotation.");
            }
        }
    }

    private long readUpdatedAt(File documentDirectory) {
        File manifestFile = new File(documentDirectory, MANIFEST_FILE_NAME);
        if (!manifestFile.isFile()) {
            return 0L;
        }

        try {
            byte[] bytes = readFileBytes(manifestFile);
            String value = new String(bytes, StandardCharsets.UTF_8).trim();
            // An empty or non-numeric manifest falls through to 0, which callers treat as unknown.
            return value.isEmpty() ? 0L : Long.parseLong(value);
        } catch (Exception ignored) {
            return 0L;
        }
    }

    private long readLatestPageUpdatedAt(List<File> pageFiles) {
        long latestUpdatedAt = 0L;
        for (File pageFile : pageFiles) {
            latestUpdatedAt = Math.max(latestUpdatedAt, pageFile.lastModified());
        }
        return latestUpdatedAt;
    }

    private void writeUpdatedAt(File documentDirectory, long updatedAt) throws IOException {
        File manifestFile = new File(documentDirectory, MANIFEST_FILE_NAME);
        // The false flag truncates the file, so the manifest holds only the latest timestamp.
        try (FileOutputStream outputStream = new FileOutputStream(manifestFile, false)) {
            outputStream.write(Long.toString(updatedAt).getBytes(StandardCharsets.UTF_8));
        }
    }

    private byte[] readFileBytes(File file) throws IOException {
        try (FileInputStream inputStream = new FileInputStream(file); ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = inputStream.read(buffer)) >= 0) {
                outputStream.write(buffer, 0, read);
            }
            return outputStream.toByteArray();
        }
    }

    private MessageDigest createDigest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    private void updateDigest(MessageDigest digest, int pageIndex, byte[] bytes) {
        // Writes the index as four big-endian bytes, highest byte first.
        digest.update((byte) (pageIndex >>> 24));
        digest.update((byte) (pageIndex >>> 16));
        digest.update((byte) (pageIndex >>> 8));
        digest.update((byte) pageIndex);
        digest.update(bytes);
    }

    private String digestToString(byte[] digest) {
        StringBuilder builder = new StringBuilder(digest.length * 2);
        for (byte value : digest) {
            // Each byte prints as two lowercase hex digits, with negative bytes taken as unsigned,
            // so a SHA-256 digest becomes 64 characters.
            builder.append(String.format(Locale.ROOT, "%02x", value));
        }
        return builder.toString();
    }

    private String hash(String value) {
        try {
            // The uid hash gives a fixed-length directory name.
            return digestToString(createDigest().digest(value.getBytes()));
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }
}
