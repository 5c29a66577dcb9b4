package com.gprinter.io;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * A PDF of two 200 x 100 pt pages, each with a black box over a quarter: the top left one on the
 * first page, the bottom right one on the second. At 80 pixels wide a page is 10 bytes a row and
 * 40 rows.
 */
class TestPdf {

    static File write(File file) throws IOException {
        try (PDDocument document = new PDDocument()) {
            for (int page = 0; page < 2; page++) {
                PDPage pdPage = new PDPage(new PDRectangle(200, 100));
                document.addPage(pdPage);
                try (PDPageContentStream content = new PDPageContentStream(document, pdPage)) {
                    content.addRect(page * 100, 50 - page * 50, 100, 50);
                    content.fill();
                }
            }
            document.save(file);
        }
        return file;
    }

    /** The rows of a page at 80 pixels wide, a dark pixel giving the bit darkBit. */
    static byte[] rows(int page, int darkBit) {
        byte[] rows = new byte[400];
        for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 10; x++) {
                boolean dark = (y < 20) == (page == 0) && (x < 5) == (page == 0);
                rows[y * 10 + x] = (byte) (dark == (darkBit == 1) ? 0xFF : 0x00);
            }
        }
        return rows;
    }

    /** Both pages as writePDFToEsc sends them at 80 pixels wide: one GS v 0 image a page, then the cut. */
    static byte[] escImages() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int page = 0; page < 2; page++) {
            out.write(new byte[]{0x1D, 0x76, 0x30, 0x00, 10, 0, 40, 0}, 0, 8);
            out.write(rows(page, 1), 0, 400);
        }
        out.write(new byte[]{0x0A, 0x1D, 0x56, 0x42, 0x00, 0x1B, 0x40}, 0, 7);
        return out.toByteArray();
    }
}
