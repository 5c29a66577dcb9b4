package com.gprinter.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Inflater;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void resolveDataGivesTheStatusOfEachSet() {
        for (Command command : new Command[]{Command.ESC, Command.TSC, Command.CPCL}) {
            assertEquals(0, PrinterState.resolveData(new byte[]{0x00}, command));
            assertEquals(0x92, PrinterState.resolveData(new byte[]{(byte) 0x92}, command));
        }
        String ready = "\u0002030,0,0,1245,000,0,0,0,000,0,0,0\u0003\r\n"
                + "\u0002001,0,0,0,1,2,6,0,00000000,1,000\u0003\r\n\u00021234,0\u0003\r\n";
        assertEquals(0, PrinterState.resolveData(ready.getBytes(StandardCharsets.US_ASCII), Command.ZPL));
        String paperOutHeadOpen = "\u0002030,1,0,1245,000,0,0,0,000,0,0,0\u0003\r\n"
                + "\u0002001,0,1,0,1,2,6,0,00000000,1,000\u0003\r\n\u00021234,0\u0003\r\n";
        assertEquals(PrinterState.PAPER_OUT | PrinterState.HEAD_OPEN,
                PrinterState.resolveData(paperOutHeadOpen.getBytes(StandardCharsets.US_ASCII), Command.ZPL));
        String pausedRibbonOut = "\u0002030,0,1,1245\u0003\u0002001,0,0,1\u0003";
        assertEquals(PrinterState.PAUSE | PrinterState.RIBBON_OUT,
                PrinterState.resolveData(pausedRibbonOut.getBytes(StandardCharsets.US_ASCII), Command.ZPL));
        assertEquals(-1, PrinterState.resolveData(new byte[]{0x00}, Command.ZPL));
        assertEquals(-1, PrinterState.resolveData("\u0002030,0\u0003".getBytes(StandardCharsets.US_ASCII), Command.ZPL));
    }

    /**
     * 10 x 2 pixels, dark at (0,0) and (9,1): two bytes a row.
     */
    private static Bitmap twoDarkPixels() {
        Bitmap bitmap = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixel(0, 0, Color.BLACK);
        bitmap.setPixel(9, 1, Color.rgb(100, 100, 100));
        bitmap.setPixel(5, 0, Color.rgb(200, 200, 200));
        return bitmap;
    }

    @Test
    public void rasterCommandsEncodeTheDarkPixels() throws Exception {
        assertArrayEquals(new byte[]{0x1D, 0x76, 0x30, 0x00, 2, 0, 2, 0, (byte) 0x80, 0x00, 0x00, 0x40},
                PDFUtils.drawEscPDF(twoDarkPixels()));

        byte[] tsc = PDFUtils.drawTscPDF(twoDarkPixels());
        byte[] head = "BITMAP 0,0,2,2,0,".getBytes(StandardCharsets.US_ASCII);
        assertArrayEquals(head, Arrays.copyOf(tsc, head.length));
        byte[] tscRows = {0x7F, (byte) 0xFF, (byte) 0xFF, (byte) 0xBF};
        assertArrayEquals(tscRows, Arrays.copyOfRange(tsc, head.length, tsc.length));

        byte[] compressed = PDFUtils.drawTscPDFLib(twoDarkPixels());
        String text = new String(compressed, StandardCharsets.ISO_8859_1);
        String prefix = "BITMAP 0,0,2,2,3,";
        assertEquals(prefix, text.substring(0, prefix.length()));
        int comma = text.indexOf(',', prefix.length());
        int length = Integer.parseInt(text.substring(prefix.length(), comma));
        assertEquals(compressed.length, comma + 1 + length);
        Inflater inflater = new Inflater();
        inflater.setInput(compressed, comma + 1, length);
        byte[] rows = new byte[16];
        assertEquals(4, inflater.inflate(rows));
        assertArrayEquals(tscRows, Arrays.copyOf(rows, 4));
    }

    @Test
    public void packetsAreConsecutiveAndTheLastHoldsTheRemainder() {
        byte[] data = {1, 2, 3, 4, 5, 6, 7};
        List<byte[]> exact = SDKUtils.getListByteArray(Arrays.copyOf(data, 6), 3);
        assertEquals(2, exact.size());
        assertArrayEquals(new byte[]{4, 5, 6}, exact.get(1));
        List<byte[]> packets = SDKUtils.getListByteArray(data, 3);
        assertEquals(3, packets.size());
        assertArrayEquals(new byte[]{1, 2, 3}, packets.get(0));
        assertArrayEquals(new byte[]{7}, packets.get(2));
        packets.clear();
    }
}
