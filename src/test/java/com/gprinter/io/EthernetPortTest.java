package com.gprinter.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.gprinter.bean.PrinterDevices;
import com.gprinter.stubs.PrinterStandIn;
import com.gprinter.stubs.RealTimeClock;
import com.gprinter.utils.CallbackListener;
import com.gprinter.utils.Command;
import com.gprinter.utils.PDFUtils;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.zip.Inflater;

@RunWith(RobolectricTestRunner.class)
public class EthernetPortTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    final Events events = new Events();
    PrinterStandIn printer;
    File capture;
    EthernetPort port;
    CallbackListener callbackListener;
    final RealTimeClock clock = RealTimeClock.begin();

    boolean connect(String set, Command preset) throws Exception {
        capture = folder.newFile();
        printer = new PrinterStandIn(set, capture).start(0);
        return connectTo(printer.getPort(), preset);
    }

    boolean connectTo(int tcpPort, Command preset) {
        PrinterDevices devices = new PrinterDevices();
        devices.setIp("127.0.0.1");
        devices.setPort(tcpPort);
        devices.setCommand(preset);
        devices.setCallbackListener(callbackListener);
        port = new EthernetPort(devices);
        boolean opened = port.openPort(events);
        shadowOf(Looper.getMainLooper()).idle();
        return opened;
    }

    String captured() throws Exception {
        return new String(Files.readAllBytes(capture.toPath()), StandardCharsets.ISO_8859_1);
    }

    void awaitCaptured(final String expected) throws Exception {
        Events.await(new Callable<Boolean>() {
            public Boolean call() throws Exception { return captured().length() >= expected.length(); }
        });
        assertEquals(expected, captured());
    }

    @After
    public void tearDown() throws Exception {
        if (port != null) port.closePort();
        if (printer != null) printer.close();
        clock.finish();
    }

    @Test
    public void connectProbesUntilThePrinterAnswers() throws Exception {
        callbackListener = events;
        assertTrue(connect("CPCL", null));
        assertEquals(Arrays.asList("callback connecting", "connecting", "callback check", "check",
                "callback success CPCL", "success CPCL"), events.list);
        assertEquals(Command.CPCL, port.getCommand());
        assertTrue(port.getConnectStatus());
        // The ESC query went unanswered before the CPCL one.
        assertEquals("\u0010\u0004\u0002\u001bh", captured());
    }

    @Test
    public void aPresetSetSkipsTheProbeAndARefusedPortFails() throws Exception {
        assertTrue(connect("TSC", Command.TSC));
        assertEquals(Arrays.asList("connecting", "success TSC"), events.list);
        assertEquals("", captured());

        events.list.clear();
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        assertFalse(connectTo(closed.getLocalPort(), null));
        assertEquals(Arrays.asList("connecting", "failure"), events.list);

        // A printer that answers no probe fails too, and the port is left closed.
        events.list.clear();
        try (ServerSocket silent = new ServerSocket(0)) {
            assertFalse(connectTo(silent.getLocalPort(), null));
        }
        assertEquals(Arrays.asList("connecting", "check", "failure"), events.list);
        assertFalse(port.getConnectStatus());
    }

    @Test
    public void bytesAndVectorsArriveInOrder() throws Exception {
        connect("ESC", Command.ESC);
        assertTrue(port.writeDataImmediately("ABC".getBytes(StandardCharsets.US_ASCII)));
        Vector<Byte> vector = new Vector<>(Arrays.asList((byte) 'D', (byte) 'E', (byte) 'F'));
        assertTrue(port.writeDataImmediately(vector));
        assertTrue(vector.isEmpty());
        awaitCaptured("ABCDEF");
    }

    @Test
    public void bitmapIsResizedAndPrintedInStripsCutAtTheEnd() throws Exception {
        connect("TSC", Command.TSC);
        Bitmap bitmap = Bitmap.createBitmap(20, 15, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        assertTrue(port.writeBitmapToTsc(bitmap, 40, true, true, false, 16));
        byte[] white = new byte[5 * 16];
        Arrays.fill(white, (byte) 0xFF);
        String first = new String(white, StandardCharsets.ISO_8859_1);
        awaitCaptured("\r\nSIZE 5 mm,2 mm\r\nGAP 0 mm,0 mm\r\nSET CUTTER OFF\r\nCLS\r\nBITMAP 0,0,5,16,0," + first
                + "\r\nPRINT 1\r\n"
                + "\r\nSIZE 5 mm,1 mm\r\nGAP 0 mm,0 mm\r\nSET CUTTER 1\r\nCLS\r\nBITMAP 0,0,5,14,0," + first.substring(10)
                + "\r\nPRINT 1\r\n");
    }

    @Test
    public void queriesAreAnsweredByThePrinter() throws Exception {
        connect("TSC", Command.TSC);
        assertEquals(0, port.getPrinterStatus(Command.TSC));
        assertEquals(4, port.getPower());
        assertEquals("STAND-IN TSC", port.getPrinterModel(Command.TSC));
        assertArrayEquals("STANDIN-0001".getBytes(StandardCharsets.US_ASCII), port.getKey());
        assertArrayEquals("STANDIN-0001".getBytes(StandardCharsets.US_ASCII), port.getUuid());
    }

    @Test
    public void bytesFromThePrinterReachOnReceive() throws Exception {
        connect("ESC", Command.ESC);
        printer.send(new byte[]{0x01, (byte) 0xAB});
        events.await("receive 01 AB");
        // onReceive had the bytes: nothing is left for readData.
        assertEquals(0, port.readData(new byte[8]));
    }

    @Test
    public void thePrinterClosingGivesOnDisconnectAndClosePortEnds() throws Exception {
        connect("ESC", Command.ESC);
        printer.dropClient();
        events.await("disconnect");
        assertFalse(port.getConnectStatus());

        // The same port opens again, and a close asked for is not reported as a disconnect.
        events.list.clear();
        Thread.sleep(100); // the reader that saw the close finishes closing the port
        assertTrue(port.openPort(events));
        assertTrue(port.closePort());
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("connecting", "check", "success ESC"), events.list);
        assertFalse(port.getConnectStatus());
        assertFalse(port.writeDataImmediately(new byte[]{1}));
    }

    @Test
    public void pdfPagesArePrintedAsEscImages() throws Exception {
        connect("ESC", Command.ESC);
        assertTrue(port.writePDFToEsc(TestPdf.write(folder.newFile()), 80));
        awaitCaptured(new String(TestPdf.escImages(), StandardCharsets.ISO_8859_1));
    }

    @Test
    public void pdfPagesArePrintedAsLabelsWithAGap() throws Exception {
        connect("TSC", Command.TSC);
        File pdf = TestPdf.write(folder.newFile());
        assertTrue(port.writePDFToTsc(pdf, 80, 2, true, true, false, 0));
        String expected = "";
        for (int page = 0; page < 2; page++) {
            expected += "\r\nSIZE 10 mm,5 mm\r\nSET CUTTER " + (page == 1 ? "1" : "OFF") + "\r\nGAP 2 mm,0 mm\r\nCLS\r\n"
                    + "BITMAP 0,0,10,40,0," + new String(TestPdf.rows(page, 0), StandardCharsets.ISO_8859_1) + "\r\nPRINT 1\r\n";
        }
        awaitCaptured(expected);

        // Compressed, at 12 dots a mm: the mode-3 data inflates to the same rows.
        capture.delete();
        assertTrue(port.writePDFToTsc(pdf, 80, 2, false, false, true, 0));
        Events.await(new Callable<Boolean>() {
            public Boolean call() throws Exception { return captured().split("\r\nPRINT 1\r\n", -1).length == 3; }
        });
        String text = captured();
        assertTrue(text.startsWith("\r\nSIZE 6 mm,3 mm\r\nSET CUTTER OFF\r\nGAP 2 mm,0 mm\r\nCLS\r\nBITMAP 0,0,10,40,3,"));
        int start = text.indexOf(",3,") + 3;
        int comma = text.indexOf(',', start);
        Inflater inflater = new Inflater();
        inflater.setInput(text.substring(comma + 1).getBytes(StandardCharsets.ISO_8859_1), 0, Integer.parseInt(text.substring(start, comma)));
        byte[] rows = new byte[400];
        assertEquals(400, inflater.inflate(rows));
        assertArrayEquals(TestPdf.rows(0, 0), rows);
    }

    @Test
    public void aMissingOrUnreadablePdfIsNotPrinted() throws Exception {
        connect("ESC", Command.ESC);
        assertNull(PDFUtils.PDFToBitmap(new File(folder.getRoot(), "missing.pdf"), 80));
        File text = folder.newFile();
        Files.write(text.toPath(), "not a PDF".getBytes(StandardCharsets.US_ASCII));
        assertFalse(port.writePDFToEsc(text, 80));
        assertFalse(port.writePDFToTsc(text, 80, 2, true, true, false, 0));
        try {
            port.writePDFToTsc(null, 80, 2, true, true, false, 0);
            fail();
        } catch (Exception e) {
            assertEquals("File cannot be empty", e.getMessage());
        }
        assertEquals("", captured());
    }
}
