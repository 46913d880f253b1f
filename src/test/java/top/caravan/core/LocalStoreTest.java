/*
 * Tests LocalStore's recent and favourite lists and its browsing of a library folder served by a
 * documents provider. The first test fills both lists with twelve files, re-adds one, and checks
 * the recent list's cap and order against the favourites list. The second builds a folder tree on
 * disk, serves it through FolderDocumentsProvider under the test authority and checks the entries,
 * their paths and the lookup of a requested file.
 */
package top.caravan.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.provider.DocumentsContract;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import top.caravan.TestFiles;
import top.caravan.stubs.FolderDocumentsProvider;

/** The file-list and library rules the manager's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {
    /**
     * Must be the same authority the provider is set up under and the one the tree URI is built
     * with.
     */
    private static final String AUTHORITY = "top.caravan.test.documents";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void recentListKeepsTenNewestOncePerUriFavouritesHaveNoCap() {
        LocalStore store = new LocalStore(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 12; i++) {
            store.rememberRecentFile("f" + i + ".pdf", uri(i));
            store.rememberFavoriteFile("f" + i + ".pdf", uri(i));
        }
        // Re-adding uri(5) under a new name moves it to the front in place of f5, giving again,
        // f11 down to f6, then f4 to f2: ten entries, f1 and f0 having dropped off earlier.
        store.rememberRecentFile("again.pdf", uri(5));
        store.rememberFavoriteFile("again.pdf", uri(5));
        assertEquals(List.of("again.pdf", "f11.pdf", "f10.pdf", "f9.pdf", "f8.pdf", "f7.pdf", "f6.pdf", "f4.pdf",
                "f3.pdf", "f2.pdf"), names(store.getRecentFiles()));
        List<LocalStore.LibraryFile> favourites = store.getFavoriteFiles();
        // Favourites keep all twelve, with the re-added file also moved to the front under its new
        // name.
        assertEquals(12, favourites.size());
        assertEquals("again.pdf", favourites.get(0).name());
        store.removeRecentFile(uri(11));
        store.removeFavoriteFile(uri(5));
        // Removal from one list leaves the other alone: uri(11) stays a favourite after leaving
        // the recent list.
        assertEquals(9, store.getRecentFiles().size());
        assertFalse(names(store.getRecentFiles()).contains("f11.pdf"));
        assertFalse(store.isFavoriteFile(uri(5)));
        assertTrue(store.isFavoriteFile(uri(11)));
    }

    @Test
    public void nestedLibraryFolderListsParentFirstAndPathsFromTheTreeRoot() throws Exception {
        Robolectric.setupContentProvider(FolderDocumentsProvider.class, AUTHORITY);
        File books = temp.newFolder("Books");
        // The library root is Books; the browsed folder is two levels down and holds a PDF, a
        // subfolder and a text file.
        File beta = new File(books, "alpha/beta");
        TestFiles.writePdf(beta, "x.pdf", 1);
        new File(beta, "Gamma").mkdirs();
        Files.writeString(new File(beta, "y.txt").toPath(), "text");
        Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, books.getPath());
        LocalStore store = new LocalStore(RuntimeEnvironment.getApplication());
        store.setCurrentLibraryUri(tree);
        assertEquals("Books", store.getCurrentLibraryName());
        store.setCurrentLibraryDirectoryUri(DocumentsContract.buildDocumentUriUsingTree(tree, beta.getPath()));

        List<LocalStore.LibraryEntry> entries = store.getLibraryEntries();
        // The text file is not listed; the parent entry comes first, then the folder, then the
        // PDF.
        assertEquals(List.of("..", "Gamma", "x.pdf"), entries.stream().map(LocalStore.LibraryEntry::name).toList());
        // The parent entry points at alpha, the folder above beta.
        assertEquals(new File(books, "alpha").getPath(), DocumentsContract.getDocumentId(entries.get(0).uri()));
        // The path is relative to the tree root, Books, not to the browsed folder.
        assertEquals("alpha/beta/x.pdf", entries.get(2).path());
        // A requested path is found again through the library alone.
        assertTrue(store.canOpenRequestedFile("alpha/beta/x.pdf"));
        assertEquals(entries.get(2).uri(), store.getRequestedFileUri("alpha/beta/x.pdf"));
    }

    private static Uri uri(int i) {
        // No provider is set up for this authority here, so the list tests depend only on the
        // stored names and URIs.
        return Uri.parse("content://top.caravan.test.none/document/f" + i);
    }

    private static List<String> names(List<LocalStore.LibraryFile> files) {
        List<String> names = new ArrayList<>();
        for (LocalStore.LibraryFile file : files) {
            names.add(file.name());
        }
        return names;
    }
}
