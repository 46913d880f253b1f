package top.caravan;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.io.File;
import java.io.IOException;

/** Writes the small PDFs that the tests open. */
public final class TestFiles {
    private TestFiles() {
    }

    /** A PDF of the given number of A4 pages, each with a filled box so that pages draw pixels. */
    public static File writePdf(File folder, String name, int pages) throws IOException {
        folder.mkdirs();
        File file = new File(folder, name);
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                PDPage page = new PDPage(PDRectangle.A4);
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.setNonStrokingColor(0.1f * i, 0.2f, 0.6f);
                    content.addRect(50, 50, 200 + 20 * i, 300);
                    content.fill();
                }
            }
            document.save(file);
        }
        return file;
    }
}
