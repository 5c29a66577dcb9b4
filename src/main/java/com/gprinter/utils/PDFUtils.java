package com.gprinter.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import androidx.annotation.RequiresApi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;

/**
 * Renders PDF pages to bitmaps and encodes bitmaps as ESC/POS and TSPL raster images.
 */
public class PDFUtils {
    private static final String TAG = PDFUtils.class.getSimpleName();

    /**
     * Renders every page for print into a white bitmap printWidth wide, its height in proportion.
     *
     * @return the pages, or null when the file can't be opened as a PDF
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static Bitmap[] PDFToBitmap(File file, int printWidth) {
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(descriptor)) {
            Bitmap[] bitmaps = new Bitmap[renderer.getPageCount()];
            for (int i = 0; i < bitmaps.length; i++) {
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    int height = page.getHeight() * printWidth / page.getWidth();
                    bitmaps[i] = Bitmap.createBitmap(printWidth, height, Bitmap.Config.ARGB_8888);
                    bitmaps[i].eraseColor(Color.WHITE);
                    page.render(bitmaps[i], null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                }
            }
            return bitmaps;
        } catch (IOException | SecurityException e) {
            LogUtils.e(TAG, "PDF cannot be opened: " + e.getMessage());
            return null;
        }
    }

    /**
     * @return GS v 0: 1D 76 30 00 xL xH yL yH, then the rows, a set bit printing a dark pixel
     */
    public static byte[] drawEscPDF(Bitmap bitmap) {
        int bytesPerRow = (bitmap.getWidth() + 7) / 8;
        int rows = bitmap.getHeight();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0x1D, 0x76, 0x30, 0x00, (byte) bytesPerRow, (byte) (bytesPerRow >> 8),
                (byte) rows, (byte) (rows >> 8)}, 0, 8);
        byte[] raster = raster(bitmap, true);
        out.write(raster, 0, raster.length);
        return out.toByteArray();
    }

    /**
     * @return the TSPL command BITMAP 0,0,bytes a row,rows,0, then the rows, a 0 bit printing
     */
    public static byte[] drawTscPDF(Bitmap bitmap) {
        return tscBitmap(bitmap, "0,", raster(bitmap, false));
    }

    /**
     * @return the TSPL command BITMAP 0,0,bytes a row,rows,3,length, then the rows as drawTscPDF
     * gives them, deflated with zlib
     */
    public static byte[] drawTscPDFLib(Bitmap bitmap) {
        byte[] raster = raster(bitmap, false);
        Deflater deflater = new Deflater();
        deflater.setInput(raster);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        while (!deflater.finished()) {
            out.write(chunk, 0, deflater.deflate(chunk));
        }
        deflater.end();
        byte[] compressed = out.toByteArray();
        return tscBitmap(bitmap, "3," + compressed.length + ",", compressed);
    }

    private static byte[] tscBitmap(Bitmap bitmap, String mode, byte[] data) {
        String head = "BITMAP 0,0," + (bitmap.getWidth() + 7) / 8 + "," + bitmap.getHeight() + "," + mode;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(head.getBytes(StandardCharsets.US_ASCII), 0, head.length());
        out.write(data, 0, data.length);
        return out.toByteArray();
    }

    /**
     * Packs the bitmap into rows of whole bytes, the leftmost pixel in the high bit. A dark pixel
     * (luminance below the middle) gives a 1 bit when darkIsOne, else a 0 bit; the padding at
     * the end of a row counts as light.
     */
    private static byte[] raster(Bitmap bitmap, boolean darkIsOne) {
        int width = bitmap.getWidth();
        int bytesPerRow = (width + 7) / 8;
        byte[] data = new byte[bytesPerRow * bitmap.getHeight()];
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bytesPerRow * 8; x++) {
                boolean dark = false;
                if (x < width) {
                    int pixel = bitmap.getPixel(x, y);
                    dark = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000 < 128;
                }
                if (dark == darkIsOne) {
                    data[y * bytesPerRow + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return data;
    }
}
