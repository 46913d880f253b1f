/*
 * Persists the app's local state in two private SharedPreferences files and answers questions
 * about documents reached through the Storage Access Framework. The "device" file holds this
 * device's short id and the list of paired device ids. The "requested-file" file holds the chosen
 * library tree, the folder being browsed, a single remembered requested file, the recent and
 * favorite lists as JSON arrays, and start-up and annotation-tool choices. A requested file name
 * is turned into a URI either from the remembered slot or by appending it to the library tree's
 * document id. Annotation data is handed to AnnotationStorage, keyed by the document URI string.
 */
package top.caravan.core;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import top.caravan.ui.viewer.AnnotationStorage;

public class LocalStore {
    private static final String DEVICE_PREFERENCES = "device";
    private static final String FILE_PREFERENCES = "requested-file";
    private static final String CURRENT_REQUESTED_FILE_NAME_KEY = "current-file-name";
    private static final String CURRENT_LOCAL_FILE_NAME_KEY = "current-local-file-name";
    private static final String CURRENT_FILE_URI_KEY = "current-file-uri";
    private static final String CURRENT_LIBRARY_URI_KEY = "current-library-uri";
    private static final String CURRENT_LIBRARY_DIRECTORY_URI_KEY = "current-library-directory-uri";
    private static final String LEGACY_PAIRING_PREFERENCES = "pairing";
    private static final String DEVICE_ID_KEY = "device-id";
    private static final String PAIRED_DEVICE_IDS_KEY = "paired-device-ids";
    private static final String LAST_PAGING_MODE_KEY = "last-paging-mode";
    private static final String DEFAULT_PAGING_MODE_KEY = "default-paging-mode";
    private static final String AUTO_ZOOM_ON_EDIT_KEY = "auto-zoom-on-edit";
    private static final String RECENT_FILES_KEY = "recent-files";
    private static final String FAVORITE_FILES_KEY = "favorite-files";
    private static final String LAST_START_SECTION_KEY = "last-start-section";
    private static final String DEFAULT_START_SECTION_KEY = "default-start-section";
    private static final String LAST_FILES_TAB_KEY = "last-files-tab";
    private static final String DEFAULT_FILES_TAB_KEY = "default-files-tab";
    private static final String LAST_ANNOTATION_TOOL_KEY = "last-annotation-tool";
    private static final String LAST_ANNOTATION_COLOR_INDEX_KEY = "last-annotation-color-index";
    private static final String LAST_ANNOTATION_PEN_SIZE_INDEX_KEY = "last-annotation-pen-size-index";
    private static final String LAST_ANNOTATION_TEXT_SIZE_INDEX_KEY = "last-annotation-text-size-index";
    private static final String LEGACY_CURRENT_PAIRING_ID_KEY = "current-pairing-id";
    /**
     * Only rememberRecentFile trims to this count; the favorites list is never trimmed.
     */
    private static final int MAX_STORED_RECENT_FILES = 10;

    private final Context context;
    /**
     * Holds only the device id and the paired id list; every other key lives in filePreferences.
     */
    private final SharedPreferences devicePreferences;
    private final SharedPreferences filePreferences;

    /**
     * Every call into this storage passes a document URI's string form as the key, so the same
     * file reached through a different URI string gets separate annotations.
     */
    private final AnnotationStorage annotationStorage;

    public LocalStore(Context context) {
        // The application context is kept so the store's content-resolver and preference calls do
        // not depend on the lifetime of the Context passed in.
        this.context = context.getApplicationContext();
        this.devicePreferences = this.context.getSharedPreferences(DEVICE_PREFERENCES, Context.MODE_PRIVATE);
        this.filePreferences = this.context.getSharedPreferences(FILE_PREFERENCES, Context.MODE_PRIVATE);
        this.annotationStorage = new AnnotationStorage(this.context);
    }

    /**
     * Creates the id lazily: the first call with nothing stored generates one and saves it along
     * with the current paired list, so later calls return the same value. A value found only in
     * the pairing preferences is returned as is and is not copied until the next saveDevice.
     */
    public String getDeviceId() {
        String storedDeviceId = readStoredDeviceId();

        if (storedDeviceId != null && !storedDeviceId.isEmpty()) {
            return storedDeviceId;
        }

        String deviceId = createDeviceId();
        saveDevice(deviceId, readPairedDeviceIds());
        return deviceId;
    }

    public List<String> getPairedDeviceIds() {
        return readPairedDeviceIds();
    }

    /**
     * Moves the id to the front, so the list stays ordered by most recent pairing. For example,
     * [b, a] with a remembered becomes [a, b]. getDeviceId may create and store this device's own
     * id as a side effect.
     */
    public void rememberPairedDeviceId(String deviceId) {
        List<String> deviceIds = readPairedDeviceIds();
        deviceIds.remove(deviceId);
        deviceIds.add(0, deviceId);
        saveDevice(getDeviceId(), deviceIds);
    }

    /**
     * Removing an id that is not in the list still rewrites both device keys unchanged.
     */
    public void removePairedDeviceId(String deviceId) {
        List<String> deviceIds = readPairedDeviceIds();
        deviceIds.remove(deviceId);
        saveDevice(getDeviceId(), deviceIds);
    }

    /**
     * Null becomes an empty string. Otherwise the value is trimmed, lower-cased and its spaces
     * replaced, so " Ab Cd " becomes "ab_cd".
     */
    public String normalizeDeviceId(String rawDeviceId) {
        if (rawDeviceId == null) {
            return "";
        }

        return rawDeviceId.trim()
                .toLowerCase()
                .replace(" ", "_");
    }

    /**
     * Normalizes first and then upper-cases, so " ab cd" is shown as "AB_CD".
     */
    public String getDisplayDeviceId(String deviceId) {
        return normalizeDeviceId(deviceId).toUpperCase(Locale.ROOT);
    }

    /**
     * Prefixes the manufacturer only when the model does not already start with it. A manufacturer
     * "vendor" with model "V2" gives "vendor V2", which becomes "Vendor V2". An empty manufacturer
     * matches any model through startsWith, so the model stays alone.
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
        String model = Build.MODEL == null ? "Android device" : Build.MODEL.trim();

        if (!model.startsWith(manufacturer)) {
            model = (manufacturer + " " + model).trim();
        }

        // Returning here avoids substring(0, 1) on an empty string, which would throw.
        if (model.isEmpty()) {
            return model;
        }

        return model.substring(0, 1).toUpperCase() + model.substring(1);
    }

    public Uri getCurrentLibraryUri() {
        String libraryUri = filePreferences.getString(CURRENT_LIBRARY_URI_KEY, null);

        // An empty stored string is treated the same as no library chosen.
        if (libraryUri == null || libraryUri.isEmpty()) {
            return null;
        }

        return Uri.parse(libraryUri);
    }

    /**
     * Queries the name of the tree's root document, because the stored value is a tree URI rather
     * than a document URI. If building that document URI throws, getFileDisplayName is tried on
     * the tree URI itself, which can still fall back to its last path segment.
     */
    public String getCurrentLibraryName() {
        Uri libraryUri = getCurrentLibraryUri();

        if (libraryUri == null) {
            return null;
        }

        try {
            Uri libraryDocumentUri = DocumentsContract.buildDocumentUriUsingTree(
                    libraryUri,
                    DocumentsContract.getTreeDocumentId(libraryUri)
            );

            return getFileDisplayName(libraryDocumentUri);
        } catch (Exception e) {
            return getFileDisplayName(libraryUri);
        }
    }

    /**
     * Choosing a library also resets browsing to its root folder, so a folder from a previous tree
     * is never paired with the new one.
     */
    public void setCurrentLibraryUri(Uri libraryUri) {
        filePreferences.edit()
                .putString(CURRENT_LIBRARY_URI_KEY, libraryUri.toString())
                .putString(CURRENT_LIBRARY_DIRECTORY_URI_KEY, libraryUri.toString())
                .apply();
    }

    /**
     * With no folder stored, browsing starts at the library root.
     */
    public Uri getCurrentLibraryDirectoryUri() {
        String directoryUri = filePreferences.getString(CURRENT_LIBRARY_DIRECTORY_URI_KEY, null);

        if (directoryUri == null || directoryUri.isEmpty()) {
            return getCurrentLibraryUri();
        }

        return Uri.parse(directoryUri);
    }

    public void setCurrentLibraryDirectoryUri(Uri directoryUri) {
        filePreferences.edit()
                .putString(CURRENT_LIBRARY_DIRECTORY_URI_KEY, directoryUri.toString())
                .apply();
    }

    /**
     * Only read access is persisted. A refused grant is swallowed, so callers cannot tell whether
     * the permission will survive a restart.
     */
    public void takePersistableReadPermission(Uri treeUri) {
        int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION;

        try {
            context.getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
        } catch (SecurityException ignored) {
            // The grant is best-effort.
        }
    }

    /**
     * Both candidates must actually open here, unlike getRequestedFileUri, which returns the
     * remembered URI without checking it.
     */
    public boolean canOpenRequestedFile(String requestedFileName) {
        Uri fileUri = getCurrentRequestedFileUri(requestedFileName);

        if (canOpenUri(fileUri)) {
            return true;
        }

        return canOpenUri(buildRequestedFileUri(requestedFileName));
    }

    /**
     * Order matters: the remembered slot wins even when that file can no longer be opened. The
     * library-built URI is returned only after a successful open, and null means neither source
     * applies.
     */
    public Uri getRequestedFileUri(String requestedFileName) {
        Uri remembered = getCurrentRequestedFileUri(requestedFileName);

        if (remembered != null) {
            return remembered;
        }

        Uri builtFromLibrary = buildRequestedFileUri(requestedFileName);

        if (canOpenUri(builtFromLibrary)) {
            return builtFromLibrary;
        }

        return null;
    }

    /**
     * A null or empty name yields no URI, so this returns null before equals can be reached. The
     * remembered local name is used only when the remembered slot is for this same requested name;
     * otherwise the requested name doubles as the local one.
     */
    public String getLocalFileName(String requestedFileName) {
        Uri fileUri = getRequestedFileUri(requestedFileName);

        if (fileUri == null) {
            return null;
        }

        String rememberedRequestedFileName = filePreferences.getString(CURRENT_REQUESTED_FILE_NAME_KEY, null);

        if (requestedFileName.equals(rememberedRequestedFileName)) {
            String rememberedLocalFileName = filePreferences.getString(CURRENT_LOCAL_FILE_NAME_KEY, null);

            if (rememberedLocalFileName != null && !rememberedLocalFileName.isEmpty()) {
                return rememberedLocalFileName;
            }
        }

        return requestedFileName;
    }

    /**
     * One slot only: each call overwrites the previous requested file, and fileUri must not be
     * null because toString is called on it.
     */
    public void rememberCurrentRequestedFile(String requestedFileName, String localFileName, Uri fileUri) {
        filePreferences.edit()
                .putString(CURRENT_REQUESTED_FILE_NAME_KEY, requestedFileName)
                .putString(CURRENT_LOCAL_FILE_NAME_KEY, localFileName)
                .putString(CURRENT_FILE_URI_KEY, fileUri.toString())
                .apply();
    }

    /**
     * Returns null for an empty name or an unresolvable file. Otherwise it picks a display name in
     * this order: the remembered local name, then the provider's display name, then the requested
     * name itself.
     */
    public ResolvedRequestedFile resolveRequestedFile(String requestedFileName) {
        if (requestedFileName == null || requestedFileName.isEmpty()) {
            return null;
        }

        Uri fileUri = getRequestedFileUri(requestedFileName);

        if (fileUri == null) {
            return null;
        }

        String localFileName = getLocalFileName(requestedFileName);

        if (localFileName == null || localFileName.isEmpty()) {
            localFileName = getFileDisplayName(fileUri);
        }

        if (localFileName == null || localFileName.isEmpty()) {
            localFileName = requestedFileName;
        }

        return new ResolvedRequestedFile(requestedFileName, localFileName, fileUri);
    }

    /**
     * Export and import use this, so an unresolvable name surfaces as IllegalStateException rather
     * than IOException.
     */
    public ResolvedRequestedFile requireResolvedRequestedFile(String requestedFileName) {
        ResolvedRequestedFile resolvedRequestedFile = resolveRequestedFile(requestedFileName);

        if (resolvedRequestedFile == null) {
            throw new IllegalStateException(
                    "Missing resolved requested file for " + requestedFileName
            );
        }

        return resolvedRequestedFile;
    }

    /**
     * Updates the single current-file slot and also moves the file to the front of the recent
     * list.
     */
    public void rememberResolvedRequestedFile(ResolvedRequestedFile resolvedRequestedFile) {
        rememberCurrentRequestedFile(
                resolvedRequestedFile.requestedFileName(),
                resolvedRequestedFile.localFileName(),
                resolvedRequestedFile.uri()
        );

        rememberRecentFile(
                resolvedRequestedFile.localFileName(),
                resolvedRequestedFile.uri()
        );
    }

    /**
     * With no URI, a placeholder of no annotations, zero timestamp, empty hash and zero size is
     * returned instead of null.
     */
    public Protocol.AnnotationInfo getRequestedFileAnnotationInfo(String requestedFileName) {
        Uri uri = getRequestedFileUri(requestedFileName);

        if (uri == null) {
            return new Protocol.AnnotationInfo(false, 0L, "", 0L);
        }

        return annotationStorage.getDocumentAnnotationInfo(uri.toString());
    }

    public AnnotationBundle exportRequestedFileAnnotations(String requestedFileName) throws IOException {
        ResolvedRequestedFile resolvedRequestedFile = requireResolvedRequestedFile(requestedFileName);

        return annotationStorage.exportDocument(resolvedRequestedFile.uri().toString());
    }

    /**
     * Produces a UTF-8 JSON document with type, version 1, the requested name, the annotation info
     * and a pages array of page index plus base64 PNG. Errors raised while resolving or exporting
     * happen before the try block and propagate as they are.
     */
    public byte[] exportRequestedFileAnnotationsJson(String requestedFileName) throws IOException {
        AnnotationBundle bundle = exportRequestedFileAnnotations(requestedFileName);

        JSONObject root = new JSONObject();

        try {
            root.put("type", "caravan-annotations");
            root.put("version", 1);
            root.put("requestedFileName", requestedFileName);
            root.put("annotationInfo", createAnnotationInfoJson(bundle.annotationInfo()));

            JSONArray pagesJson = new JSONArray();

            for (AnnotationBundle.PageData page : bundle.pages()) {
                JSONObject pageJson = new JSONObject();

                pageJson.put("pageIndex", page.pageIndex());
                pageJson.put(
                        "pngBase64",
                        Base64.encodeToString(page.pngBytes(), Base64.NO_WRAP)
                );

                pagesJson.put(pageJson);
            }

            root.put("pages", pagesJson);

            return root
                    .toString()
                    .getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure while building the JSON is rethrown as IOException with the original
            // cause attached.
            throw new IOException("Failed to export annotations.", e);
        }
    }

    /**
     * The bundle is stored under the URI resolved for this name, so it attaches to whatever file
     * that name currently resolves to.
     */
    public void importRequestedFileAnnotations(
            String requestedFileName,
            AnnotationBundle bundle
    ) throws IOException {
        ResolvedRequestedFile resolvedRequestedFile = requireResolvedRequestedFile(requestedFileName);

        annotationStorage.importDocument(resolvedRequestedFile.uri().toString(), bundle);
    }

    /**
     * Clears only the current-file slot; the recent and favorite lists keep their entries.
     */
    public void clearCurrentRequestedFile() {
        filePreferences.edit()
                .remove(CURRENT_REQUESTED_FILE_NAME_KEY)
                .remove(CURRENT_LOCAL_FILE_NAME_KEY)
                .remove(CURRENT_FILE_URI_KEY)
                .apply();
    }

    /**
     * Replaces the slot with the library-built URI only when that file opens; otherwise the
     * existing slot is left untouched. The stored local name is the provider's display name, or
     * the requested name when none is reported.
     */
    public void syncCurrentRequestedFileFromLibrary(String requestedFileName) {
        Uri fileUri = buildRequestedFileUri(requestedFileName);

        if (fileUri == null || !canOpenUri(fileUri)) {
            return;
        }

        String localFileName = getFileDisplayName(fileUri);

        if (localFileName == null || localFileName.isEmpty()) {
            localFileName = requestedFileName;
        }

        rememberCurrentRequestedFile(requestedFileName, localFileName, fileUri);
    }

    /**
     * Entries are matched by URI string, so the same file is listed once and moves to the front
     * with the current time. For example, with ten entries and a new URI the list grows to eleven,
     * and the trim drops the oldest.
     */
    public void rememberRecentFile(String localFileName, Uri uri) {
        List<LibraryFile> files = getRecentFiles();
        String uriString = uri.toString();

        // Walking backwards lets remove(index) run without shifting entries the loop has not yet
        // visited.
        for (int index = files.size() - 1; index >= 0; index--) {
            if (uriString.equals(files.get(index).uri().toString())) {
                files.remove(index);
            }
        }

        files.add(0, new LibraryFile(
                localFileName,
                uri,
                System.currentTimeMillis(),
                0,
                false,
                false
        ));

        if (files.size() > MAX_STORED_RECENT_FILES) {
            // The subList is copied into a new list so saveRecentFiles receives a plain list
            // rather than a view of the longer one.
            files = new ArrayList<>(files.subList(0, MAX_STORED_RECENT_FILES));
        }

        saveRecentFiles(files);
    }

    public void removeRecentFile(Uri uri) {
        List<LibraryFile> files = getRecentFiles();
        String uriString = uri.toString();

        for (int index = files.size() - 1; index >= 0; index--) {
            if (uriString.equals(files.get(index).uri().toString())) {
                files.remove(index);
            }
        }

        saveRecentFiles(files);
    }

    /**
     * Non-object items and items missing a name or uri are skipped, but a parse failure discards
     * the whole list. Each kept entry is rebuilt through createStoredFile, which queries its size,
     * tries to open it and checks its annotations.
     */
    public List<LibraryFile> getRecentFiles() {
        List<LibraryFile> files = new ArrayList<>();

        String rawFiles = filePreferences.getString(RECENT_FILES_KEY, null);

        if (rawFiles == null || rawFiles.isEmpty()) {
            return files;
        }

        try {
            JSONArray array = new JSONArray(rawFiles);

            for (int index = 0; index < array.length(); index++) {
                JSONObject item = array.optJSONObject(index);

                if (item == null) {
                    continue;
                }

                String name = item.optString("name");
                String uriString = item.optString("uri");
                // Reads "date" when present, otherwise the "accessedAt" field.
                long date = readStoredDate(item, "accessedAt");

                if (!name.isEmpty() && !uriString.isEmpty()) {
                    files.add(createStoredFile(name, Uri.parse(uriString), date));
                }
            }
        } catch (Exception e) {
            return new ArrayList<>();
        }

        return files;
    }

    /**
     * Uses the same deduplicate-and-prepend rule as the recent list, with the time recorded as
     * when the favorite was added, but no cap.
     */
    public void rememberFavoriteFile(String localFileName, Uri uri) {
        List<LibraryFile> files = getFavoriteFiles();
        String uriString = uri.toString();

        for (int index = files.size() - 1; index >= 0; index--) {
            if (uriString.equals(files.get(index).uri().toString())) {
                files.remove(index);
            }
        }

        files.add(0, new LibraryFile(
                localFileName,
                uri,
                System.currentTimeMillis(),
                0,
                false,
                false
        ));

        saveFavoriteFiles(files);
    }

    public void removeFavoriteFile(Uri uri) {
        List<LibraryFile> files = getFavoriteFiles();
        String uriString = uri.toString();

        for (int index = files.size() - 1; index >= 0; index--) {
            if (uriString.equals(files.get(index).uri().toString())) {
                files.remove(index);
            }
        }

        saveFavoriteFiles(files);
    }

    /**
     * Rebuilds the full favorites list on each call, including the per-entry queries in
     * createStoredFile, just to compare URI strings.
     */
    public boolean isFavoriteFile(Uri uri) {
        String uriString = uri.toString();

        for (LibraryFile file : getFavoriteFiles()) {
            if (uriString.equals(file.uri().toString())) {
                return true;
            }
        }

        return false;
    }

    public List<LibraryFile> getFavoriteFiles() {
        List<LibraryFile> files = new ArrayList<>();

        String rawFiles = filePreferences.getString(FAVORITE_FILES_KEY, null);

        if (rawFiles == null || rawFiles.isEmpty()) {
            return files;
        }

        try {
            JSONArray array = new JSONArray(rawFiles);

            for (int index = 0; index < array.length(); index++) {
                JSONObject item = array.optJSONObject(index);

                if (item == null) {
                    continue;
                }

                String name = item.optString("name");
                String uriString = item.optString("uri");
                // For favorites, the date falls back to the "addedAt" field.
                long date = readStoredDate(item, "addedAt");

                if (!name.isEmpty() && !uriString.isEmpty()) {
                    files.add(createStoredFile(name, Uri.parse(uriString), date));
                }
            }
        } catch (Exception e) {
            return new ArrayList<>();
        }

        return files;
    }

    /**
     * LAST_USED defers to the last paging mode stored; the other choices map one-to-one, and
     * anything unmatched lands on BLOCK.
     */
    public Protocol.PagingMode getDefaultPagingMode() {
        StartPagingMode startMode = getStartPagingMode();

        switch (startMode) {
            case LAST_USED:
                return getLastPagingMode();
            case SHIFT:
                return Protocol.PagingMode.SHIFT;
            case DUPLICATE:
                return Protocol.PagingMode.DUPLICATE;
            case BLOCK:
            default:
                return Protocol.PagingMode.BLOCK;
        }
    }

    /**
     * The mode is stored by enum name; a missing or unrecognized name reads as BLOCK.
     */
    public StartPagingMode getStartPagingMode() {
        return readEnum(
                filePreferences.getString(DEFAULT_PAGING_MODE_KEY, null),
                StartPagingMode.class,
                StartPagingMode.BLOCK
        );
    }

    public void setStartPagingMode(StartPagingMode startPagingMode) {
        filePreferences.edit()
                .putString(DEFAULT_PAGING_MODE_KEY, startPagingMode.name())
                .apply();
    }

    public void rememberLastPagingMode(Protocol.PagingMode pagingMode) {
        filePreferences.edit()
                .putString(LAST_PAGING_MODE_KEY, pagingMode.name())
                .apply();
    }

    /**
     * Off until explicitly enabled.
     */
    public boolean isAutoZoomOnEditEnabled() {
        return filePreferences.getBoolean(AUTO_ZOOM_ON_EDIT_KEY, false);
    }

    public void setAutoZoomOnEditEnabled(boolean enabled) {
        filePreferences.edit()
                .putBoolean(AUTO_ZOOM_ON_EDIT_KEY, enabled)
                .apply();
    }

    /**
     * LAST_USED returns the last screen stored; otherwise the chosen screen is returned, with FULL
     * as the fallback.
     */
    public ManagerScreen getDefaultStartSection() {
        StartScreenMode startMode = getStartScreenMode();

        switch (startMode) {
            case LAST_USED:
                return getLastStartSection();
            case COMPACT:
                return ManagerScreen.COMPACT;
            case FULL:
            default:
                return ManagerScreen.FULL;
        }
    }

    /**
     * Goes through readStartScreenMode so the raw names FILES, DEVICES and SETTINGS are still
     * accepted.
     */
    public StartScreenMode getStartScreenMode() {
        return readStartScreenMode(filePreferences.getString(DEFAULT_START_SECTION_KEY, null));
    }

    public void setStartScreenMode(StartScreenMode startScreenMode) {
        filePreferences.edit()
                .putString(DEFAULT_START_SECTION_KEY, startScreenMode.name())
                .apply();
    }

    public void rememberLastStartSection(ManagerScreen managerScreen) {
        filePreferences.edit()
                .putString(LAST_START_SECTION_KEY, managerScreen.name())
                .apply();
    }

    /**
     * LAST_USED returns the last tab stored, whose own default depends on whether any recent files
     * exist.
     */
    public ManagerFilesTab getDefaultFilesTab() {
        StartFilesMode startMode = getStartFilesMode();

        switch (startMode) {
            case LAST_USED:
                return getLastFilesTab();
            case FAVORITES:
                return ManagerFilesTab.FAVORITES;
            case LIBRARY:
                return ManagerFilesTab.LIBRARY;
            case RECENT:
            default:
                return ManagerFilesTab.RECENT;
        }
    }

    /**
     * The default depends on current data: LIBRARY when the recent list is empty, RECENT
     * otherwise. Checking that reads and rebuilds the whole recent list.
     */
    public StartFilesMode getStartFilesMode() {
        String rawMode = filePreferences.getString(DEFAULT_FILES_TAB_KEY, null);
        StartFilesMode defaultMode = getRecentFiles().isEmpty()
                ? StartFilesMode.LIBRARY
                : StartFilesMode.RECENT;

        return readEnum(rawMode, StartFilesMode.class, defaultMode);
    }

    public void setStartFilesMode(StartFilesMode startFilesMode) {
        filePreferences.edit()
                .putString(DEFAULT_FILES_TAB_KEY, startFilesMode.name())
                .apply();
    }

    public void rememberLastFilesTab(ManagerFilesTab filesTab) {
        filePreferences.edit()
                .putString(LAST_FILES_TAB_KEY, filesTab.name())
                .apply();
    }

    /**
     * A stored empty string is treated as unset and returns the caller's default.
     */
    public String getLastAnnotationToolName(String defaultToolName) {
        String toolName = filePreferences.getString(
                LAST_ANNOTATION_TOOL_KEY,
                defaultToolName
        );

        if (toolName == null || toolName.isEmpty()) {
            return defaultToolName;
        }

        return toolName;
    }

    public void setLastAnnotationToolName(String toolName) {
        filePreferences.edit()
                .putString(LAST_ANNOTATION_TOOL_KEY, toolName)
                .apply();
    }

    /**
     * The caller supplies the palette size so a stale index can be rejected; for example, a stored
     * 7 with five colors returns the default.
     */
    public int getLastAnnotationColorIndex(int defaultIndex, int colorCount) {
        return readStoredIndex(
                LAST_ANNOTATION_COLOR_INDEX_KEY,
                defaultIndex,
                colorCount
        );
    }

    public void setLastAnnotationColorIndex(int colorIndex) {
        filePreferences.edit()
                .putInt(LAST_ANNOTATION_COLOR_INDEX_KEY, colorIndex)
                .apply();
    }

    public int getLastAnnotationPenSizeIndex(int defaultIndex, int penSizeCount) {
        return readStoredIndex(
                LAST_ANNOTATION_PEN_SIZE_INDEX_KEY,
                defaultIndex,
                penSizeCount
        );
    }

    public void setLastAnnotationPenSizeIndex(int penSizeIndex) {
        filePreferences.edit()
                .putInt(LAST_ANNOTATION_PEN_SIZE_INDEX_KEY, penSizeIndex)
                .apply();
    }

    public int getLastAnnotationTextSizeIndex(int defaultIndex, int textSizeCount) {
        return readStoredIndex(
                LAST_ANNOTATION_TEXT_SIZE_INDEX_KEY,
                defaultIndex,
                textSizeCount
        );
    }

    public void setLastAnnotationTextSizeIndex(int textSizeIndex) {
        filePreferences.edit()
                .putInt(LAST_ANNOTATION_TEXT_SIZE_INDEX_KEY, textSizeIndex)
                .apply();
    }

    /**
     * Lists the folder being browsed inside the library tree, keeping only subfolders and PDFs. A
     * ".." entry is added when that folder is not the tree root. Early exits return a new mutable
     * list, but any exception returns Collections.emptyList(), which cannot be modified.
     */
    public List<LibraryEntry> getLibraryEntries() {
        List<LibraryEntry> entries = new ArrayList<>();

        Uri libraryUri = getCurrentLibraryUri();

        if (libraryUri == null) {
            return entries;
        }

        try {
            String libraryTreeDocumentId = DocumentsContract.getTreeDocumentId(libraryUri);
            // A stored folder is a document URI; the library root stored by setCurrentLibraryUri
            // is a tree URI, which getLibraryDocumentId resolves through its fallback.
            String currentLibraryDocumentId = getLibraryDocumentId(getCurrentLibraryDirectoryUri());

            Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(
                    libraryUri,
                    currentLibraryDocumentId
            );

            String[] projection = {
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    DocumentsContract.Document.COLUMN_MIME_TYPE,
                    DocumentsContract.Document.COLUMN_LAST_MODIFIED
            };

            try (Cursor cursor = context.getContentResolver().query(childrenUri, projection, null, null, null)) {
                if (cursor == null) {
                    return entries;
                }

                int documentIdIndex = cursor.getColumnIndex(
                        DocumentsContract.Document.COLUMN_DOCUMENT_ID
                );

                int nameIndex = cursor.getColumnIndex(
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME
                );

                int mimeTypeIndex = cursor.getColumnIndex(
                        DocumentsContract.Document.COLUMN_MIME_TYPE
                );

                int dateIndex = cursor.getColumnIndex(
                        DocumentsContract.Document.COLUMN_LAST_MODIFIED
                );

                while (cursor.moveToNext()) {
                    // A column the provider does not report reads as null, or 0 for the date,
                    // instead of failing the whole listing.
                    String childDocumentId = documentIdIndex >= 0
                            ? cursor.getString(documentIdIndex)
                            : null;

                    String name = nameIndex >= 0
                            ? cursor.getString(nameIndex)
                            : null;

                    String mimeType = mimeTypeIndex >= 0
                            ? cursor.getString(mimeTypeIndex)
                            : null;

                    long date = dateIndex >= 0
                            ? cursor.getLong(dateIndex)
                            : 0;

                    // Rows without an id or a name cannot be opened or shown, so they are dropped.
                    if (childDocumentId == null || name == null || name.isEmpty()) {
                        continue;
                    }

                    Uri childUri = DocumentsContract.buildDocumentUriUsingTree(
                            libraryUri,
                            childDocumentId
                    );

                    // Folder entries carry no relative path; they are opened by URI to browse into
                    // them.
                    if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType)) {
                        entries.add(new LibraryEntry(name, childUri, date, true, null));
                        continue;
                    }

                    String lowerCaseName = name.toLowerCase(Locale.ROOT);
                    // Either signal is enough. A file named "Notes.PDF" reported with a generic
                    // MIME type still matches through the lower-cased extension check.
                    boolean isPdf = "application/pdf".equals(mimeType) || lowerCaseName.endsWith(".pdf");

                    if (isPdf) {
                        entries.add(new LibraryEntry(
                                name,
                                childUri,
                                date,
                                false,
                                getRelativeLibraryPath(libraryTreeDocumentId, childDocumentId)
                        ));
                    }
                }
            }

            if (!libraryTreeDocumentId.equals(currentLibraryDocumentId)) {
                String parentDocumentId = getParentDocumentId(
                        libraryTreeDocumentId,
                        currentLibraryDocumentId
                );

                Uri parentDirectoryUri = DocumentsContract.buildDocumentUriUsingTree(
                        libraryUri,
                        parentDocumentId
                );

                // The parent entry has date 0 and points to a document URI built from the parent
                // id, which later becomes the browsing folder through
                // setCurrentLibraryDirectoryUri.
                entries.add(0, new LibraryEntry("..", parentDirectoryUri, 0, true, null));
            }
        } catch (Exception e) {
            return Collections.emptyList();
        }

        // The parent entry stays first; directories sort before files.
        int entriesStartIndex = !entries.isEmpty() && "..".equals(entries.get(0).name()) ? 1 : 0;

        // Reversing the boolean comparator puts true (directories) first, and ties are ordered by
        // name ignoring case. Sorting the subList reorders the backing list in place.
        entries.subList(entriesStartIndex, entries.size()).sort(
                Comparator.comparing(LibraryEntry::directory).reversed()
                        .thenComparing(LibraryEntry::name, String.CASE_INSENSITIVE_ORDER)
        );

        return entries;
    }

    /**
     * Asks the provider for DISPLAY_NAME and ignores any failure. If no usable name comes back, it
     * takes the text after the last slash of the decoded last path segment; for a tree document id
     * "root:Books/a.pdf" that is "a.pdf". It returns null only when even that segment is missing
     * or empty.
     */
    public String getFileDisplayName(Uri fileUri) {
        if (fileUri == null) {
            return null;
        }

        ContentResolver resolver = context.getContentResolver();

        try (Cursor cursor = resolver.query(
                fileUri,
                new String[]{OpenableColumns.DISPLAY_NAME},
                null,
                null,
                null
        )) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);

                if (nameIndex >= 0) {
                    String fileName = cursor.getString(nameIndex);

                    if (fileName != null && !fileName.isEmpty()) {
                        return fileName;
                    }
                }
            }
        } catch (Exception ignored) {
        }

        String lastPathSegment = fileUri.getLastPathSegment();

        if (lastPathSegment == null || lastPathSegment.isEmpty()) {
            return null;
        }

        int slashIndex = lastPathSegment.lastIndexOf('/');

        if (slashIndex >= 0) {
            return lastPathSegment.substring(slashIndex + 1);
        }

        return lastPathSegment;
    }

    /**
     * Returns the remembered URI only when the slot belongs to this exact name, so a different
     * requested name never reuses another file's URI.
     */
    private Uri getCurrentRequestedFileUri(String requestedFileName) {
        if (requestedFileName == null || requestedFileName.isEmpty()) {
            return null;
        }

        String rememberedRequestedFileName = filePreferences.getString(
                CURRENT_REQUESTED_FILE_NAME_KEY,
                null
        );

        String rememberedFileUri = filePreferences.getString(CURRENT_FILE_URI_KEY, null);

        if (requestedFileName.equals(rememberedRequestedFileName)
                && rememberedFileUri != null
                && !rememberedFileUri.isEmpty()) {
            return Uri.parse(rememberedFileUri);
        }

        return null;
    }

    /**
     * Builds the expected document id for a file directly under the library root, without checking
     * that it exists; callers decide by opening it.
     */
    private Uri buildRequestedFileUri(String requestedFileName) {
        Uri libraryUri = getCurrentLibraryUri();

        if (requestedFileName == null || requestedFileName.isEmpty() || libraryUri == null) {
            return null;
        }

        try {
            String libraryDocumentId = DocumentsContract.getTreeDocumentId(libraryUri);
            String libraryFileDocumentId = appendChildDocumentId(libraryDocumentId, requestedFileName);

            return DocumentsContract.buildDocumentUriUsingTree(
                    libraryUri,
                    libraryFileDocumentId
            );
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * getDocumentId throws for a bare tree URI, so the tree's own document id is used for the
     * library root.
     */
    private String getLibraryDocumentId(Uri libraryTreeUri) {
        try {
            return DocumentsContract.getDocumentId(libraryTreeUri);
        } catch (Exception e) {
            return DocumentsContract.getTreeDocumentId(libraryTreeUri);
        }
    }

    /**
     * Strips the tree id plus separator. Tree "root:Books" with document "root:Books/Math/a.pdf"
     * gives "Math/a.pdf", and tree "root:" with "root:a.pdf" gives "a.pdf". An id outside the tree
     * is returned whole.
     */
    private String getRelativeLibraryPath(String treeDocumentId, String documentId) {
        String treePrefix = treeDocumentId;

        if (!treePrefix.endsWith(":")) {
            treePrefix += "/";
        }

        if (documentId.startsWith(treePrefix)) {
            return documentId.substring(treePrefix.length());
        }

        return documentId;
    }

    /**
     * Cuts at the last slash only when that slash lies at or beyond the end of the tree id.
     * "root:Books/Math/Alg" under tree "root:Books" has its slash at 15 ≥ 10 and gives
     * "root:Books/Math". "root:Math" under tree "root:" has no slash, so the tree id is returned.
     */
    private String getParentDocumentId(String treeDocumentId, String documentId) {
        int separatorIndex = documentId.lastIndexOf('/');

        if (separatorIndex >= treeDocumentId.length()) {
            return documentId.substring(0, separatorIndex);
        }

        return treeDocumentId;
    }

    /**
     * Decides by actually opening the document for reading and closing it right away, so a missing
     * file or revoked permission both give false.
     */
    public boolean canOpenUri(Uri fileUri) {
        if (fileUri == null) {
            return false;
        }

        try (ParcelFileDescriptor descriptor = context
                .getContentResolver()
                .openFileDescriptor(fileUri, "r")) {
            return descriptor != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Only name, uri and date are written; size, availability and annotation state are recomputed
     * on each read. An item whose fields cannot be put is skipped.
     */
    private void saveRecentFiles(List<LibraryFile> files) {
        JSONArray array = new JSONArray();

        for (LibraryFile file : files) {
            JSONObject item = new JSONObject();

            try {
                item.put("name", file.name());
                item.put("uri", file.uri().toString());
                item.put("date", file.date());
                array.put(item);
            } catch (Exception ignored) {
            }
        }

        filePreferences.edit()
                .putString(RECENT_FILES_KEY, array.toString())
                .apply();
    }

    private void saveFavoriteFiles(List<LibraryFile> files) {
        JSONArray array = new JSONArray();

        for (LibraryFile file : files) {
            JSONObject item = new JSONObject();

            try {
                item.put("name", file.name());
                item.put("uri", file.uri().toString());
                item.put("date", file.date());
                array.put(item);
            } catch (Exception ignored) {
            }
        }

        filePreferences.edit()
                .putString(FAVORITE_FILES_KEY, array.toString())
                .apply();
    }

    /**
     * Computes size, availability and annotation state live, so each stored entry costs a size
     * query, an open attempt and an annotation lookup.
     */
    private LibraryFile createStoredFile(String name, Uri uri, long date) {
        return createStoredFile(name, uri, date, getFileSize(uri));
    }

    private LibraryFile createStoredFile(String name, Uri uri, long date, long size) {
        return new LibraryFile(
                name,
                uri,
                date,
                size,
                canOpenUri(uri),
                annotationStorage.hasAnnotations(uri.toString())
        );
    }

    /**
     * Returns 0 when the provider gives no row, no SIZE column, a null size or throws, so 0 means
     * unknown as well as empty.
     */
    private long getFileSize(Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(
                uri,
                new String[]{OpenableColumns.SIZE},
                null,
                null,
                null
        )) {
            if (cursor != null && cursor.moveToFirst()) {
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);

                if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                    return cursor.getLong(sizeIndex);
                }
            }
        } catch (Exception ignored) {
        }

        return 0;
    }

    /**
     * The shared "date" key wins over the per-list key, so entries that have both use "date".
     */
    private long readStoredDate(JSONObject item, String legacyKey) {
        if (item.has("date")) {
            return item.optLong("date");
        }

        return item.optLong(legacyKey);
    }

    /**
     * An id ending in ":" is a storage root, which takes no slash: "root:" plus "a.pdf" gives
     * "root:a.pdf", while "root:Books" gives "root:Books/a.pdf".
     */
    private String appendChildDocumentId(String parentDocumentId, String childDocumentId) {
        if (parentDocumentId.endsWith(":")) {
            return parentDocumentId + childDocumentId;
        }

        return parentDocumentId + "/" + childDocumentId;
    }

    /**
     * Mirrors the four fields of the annotation info under the same names.
     */
    private JSONObject createAnnotationInfoJson(Protocol.AnnotationInfo annotationInfo)
            throws Exception {
        JSONObject infoJson = new JSONObject();

        infoJson.put("hasAnnotations", annotationInfo.hasAnnotations());
        infoJson.put("updatedAt", annotationInfo.updatedAt());
        infoJson.put("contentHash", annotationInfo.contentHash());
        infoJson.put("byteSize", annotationInfo.byteSize());

        return infoJson;
    }

    /**
     * Enum.valueOf needs the exact constant name, so case differences or unknown names fall back
     * to the default, as do null and empty values.
     */
    private <T extends Enum<T>> T readEnum(String rawValue, Class<T> enumClass, T defaultValue) {
        if (rawValue == null || rawValue.isEmpty()) {
            return defaultValue;
        }

        try {
            return Enum.valueOf(enumClass, rawValue);
        } catch (Exception ignored) {
            return defaultValue;
        }
    }

    /**
     * Maps the names DEVICES and SETTINGS to FULL and FILES to COMPACT before trying an exact enum
     * name, with FULL as the final default.
     */
    private ManagerScreen readManagerScreen(String rawValue) {
        if ("DEVICES".equals(rawValue)) {
            return ManagerScreen.FULL;
        }

        if ("FILES".equals(rawValue)) {
            return ManagerScreen.COMPACT;
        }

        if ("SETTINGS".equals(rawValue)) {
            return ManagerScreen.FULL;
        }

        return readEnum(rawValue, ManagerScreen.class, ManagerScreen.FULL);
    }

    /**
     * Applies the same mapping for the start-mode setting, so FILES means COMPACT and DEVICES or
     * SETTINGS mean FULL.
     */
    private StartScreenMode readStartScreenMode(String rawValue) {
        if ("FILES".equals(rawValue)) {
            return StartScreenMode.COMPACT;
        }

        if ("DEVICES".equals(rawValue) || "SETTINGS".equals(rawValue)) {
            return StartScreenMode.FULL;
        }

        return readEnum(rawValue, StartScreenMode.class, StartScreenMode.FULL);
    }

    private Protocol.PagingMode getLastPagingMode() {
        return readEnum(
                filePreferences.getString(LAST_PAGING_MODE_KEY, null),
                Protocol.PagingMode.class,
                Protocol.PagingMode.BLOCK
        );
    }

    private ManagerScreen getLastStartSection() {
        return readManagerScreen(
                filePreferences.getString(LAST_START_SECTION_KEY, null)
        );
    }

    /**
     * With no stored tab, the result depends on data: LIBRARY when no recent files exist, RECENT
     * otherwise.
     */
    private ManagerFilesTab getLastFilesTab() {
        String rawTab = filePreferences.getString(LAST_FILES_TAB_KEY, null);
        ManagerFilesTab defaultTab = getRecentFiles().isEmpty()
                ? ManagerFilesTab.LIBRARY
                : ManagerFilesTab.RECENT;

        return readEnum(rawTab, ManagerFilesTab.class, defaultTab);
    }

    /**
     * A non-positive count returns the default unchecked. Otherwise a stored index outside 0 to
     * count minus one is rejected; for example, 3 with a count of 3 returns the default.
     */
    private int readStoredIndex(String key, int defaultIndex, int itemCount) {
        if (itemCount <= 0) {
            return defaultIndex;
        }

        int storedIndex = filePreferences.getInt(key, defaultIndex);

        if (storedIndex < 0 || storedIndex >= itemCount) {
            return defaultIndex;
        }

        return storedIndex;
    }

    /**
     * Returns a mutable ArrayList so callers can reorder it and save it back. Any parse error
     * yields an empty list, which the next saveDevice then writes over the stored one.
     */
    private ArrayList<String> readPairedDeviceIds() {
        String rawIds = devicePreferences.getString(PAIRED_DEVICE_IDS_KEY, null);

        ArrayList<String> ids = new ArrayList<>();

        if (rawIds == null || rawIds.isEmpty()) {
            return ids;
        }

        try {
            JSONArray array = new JSONArray(rawIds);

            for (int index = 0; index < array.length(); index++) {
                ids.add(array.getString(index));
            }
        } catch (Exception e) {
            return new ArrayList<>();
        }

        return ids;
    }

    /**
     * Writes the own id and the paired list in one edit, then removes the current-pairing-id key
     * from the pairing preferences, so readStoredDeviceId's fallback no longer finds it.
     */
    private void saveDevice(String deviceId, List<String> deviceIds) {
        JSONArray array = new JSONArray();

        for (String id : deviceIds) {
            array.put(id);
        }

        devicePreferences.edit()
                .putString(DEVICE_ID_KEY, deviceId)
                .putString(PAIRED_DEVICE_IDS_KEY, array.toString())
                .apply();

        SharedPreferences legacyPreferences = context.getSharedPreferences(
                LEGACY_PAIRING_PREFERENCES,
                Context.MODE_PRIVATE
        );

        legacyPreferences.edit()
                .remove(LEGACY_CURRENT_PAIRING_ID_KEY)
                .apply();
    }

    /**
     * Prefers the device preferences; only when they hold nothing does it read the
     * current-pairing-id key from the pairing preferences.
     */
    private String readStoredDeviceId() {
        String deviceId = devicePreferences.getString(DEVICE_ID_KEY, null);

        if (deviceId != null && !deviceId.isEmpty()) {
            return deviceId;
        }

        SharedPreferences legacyPreferences = context.getSharedPreferences(
                LEGACY_PAIRING_PREFERENCES,
                Context.MODE_PRIVATE
        );

        return legacyPreferences.getString(LEGACY_CURRENT_PAIRING_ID_KEY, null);
    }

    /**
     * Takes the first six hex digits of a random UUID, giving 16^6, about 16.7 million, possible
     * ids.
     */
    private String createDeviceId() {
        return UUID.randomUUID()
                .toString()
                .replace("-", "")
                .substring(0, 6)
                .toLowerCase(Locale.ROOT);
    }

    /**
     * LAST_USED makes getDefaultPagingMode return the mode last passed to rememberLastPagingMode.
     */
    public enum StartPagingMode {
        LAST_USED,
        BLOCK,
        SHIFT,
        DUPLICATE
    }

    public enum StartScreenMode {
        LAST_USED,
        FULL,
        COMPACT
    }

    /**
     * The screen actually shown; StartScreenMode adds LAST_USED on top of these two values.
     */
    public enum ManagerScreen {
        FULL,
        COMPACT
    }

    public enum StartFilesMode {
        LAST_USED,
        RECENT,
        FAVORITES,
        LIBRARY
    }

    /**
     * The tab actually shown; StartFilesMode adds LAST_USED on top of these three values.
     */
    public enum ManagerFilesTab {
        RECENT,
        FAVORITES,
        LIBRARY
    }

    /**
     * A row of the library listing; path is null for folders and the ".." entry and holds the
     * tree-relative path for PDFs.
     */
    public record LibraryEntry(
        String name,
        Uri uri,
        long date,
        boolean directory,
        String path
    ) {
    }

    /**
     * A recent or favorite entry. Size is 0 when unknown, available reflects a successful open,
     * and annotated comes from AnnotationStorage at read time.
     */
    public record LibraryFile(
            String name,
            Uri uri,
            long date,
            long size,
            boolean available,
            boolean annotated
    ) {
    }

    /**
     * Pairs the requested name with the local display name and URI chosen by resolveRequestedFile.
     */
    public record ResolvedRequestedFile(
            String requestedFileName,
            String localFileName,
            Uri uri
    ) {
    }
}
