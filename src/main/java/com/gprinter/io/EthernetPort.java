/*
 * Drives a network printer over a TCP socket: it opens the connection, works out the printer's
 * command language, sends raw bytes and rasterised PDF or bitmap pages, and queries status,
 * battery level, model, key and id. openPort connects, then either probes the command set or
 * reports the preset one, and only then starts two background threads. IoReader copies every
 * incoming chunk into byteArrayOutputStream under lock and wakes any waiter; PingReader pings the
 * address about once a second. Each query method clears that shared buffer, writes a request, then
 * waits up to 2 s for the reply, either from the buffer or, when no IoReader exists, by polling
 * the input stream itself. closePort stops both threads and closes the streams and socket, and it
 * is reached from write failures, end of stream and failed pings as well as from callers.
 */
package com.gprinter.io;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;

import com.gprinter.bean.PrinterDevices;
import com.gprinter.utils.Command;
import com.gprinter.utils.GpUtils;
import com.gprinter.utils.HexUtils;
import com.gprinter.utils.LogUtils;
import com.gprinter.utils.PDFUtils;
import com.gprinter.utils.PrinterState;
import com.gprinter.utils.SDKUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class EthernetPort extends PortManager {

    private final static String TAG = EthernetPort.class.getSimpleName();
    private Socket mSocket;
    private InetAddress mInetAddress;
    private SocketAddress mSocketAddress;
    private String mIp;
    private int mPort;
    /**
     * The count of IoReader's last read.
     */
    int len = 0;
    /**
     * Null means the command set is unknown, so openPort probes for it; closePort sets it back to
     * null, so the next open probes again unless setCommand is called first.
     */
    private Command command = null;
    private PrinterDevices mPrinterDevices;
    private PingReader pingReader = null;
    private IoReader ioReader = null;
    /**
     * Cleared by closePort, by a failed write or read, and by IoReader on end of stream;
     * getConnectStatus reports it.
     */
    private boolean isConn;

    /**
     * IoReader's read target, so one chunk passed to onReceive holds at most 128 bytes.
     */
    private final byte[] buffer = new byte[128];
    /**
     * Guards byteArrayOutputStream; IoReader calls notifyAll on it after each append, which ends
     * the lock.wait loops in the query methods early.
     */
    private final Object lock = new Object();
    /**
     * Accumulates every reply IoReader receives until the next query method resets it, so a reply
     * is read only after the request that clears it.
     */
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();


    /**
     * With a null argument every field keeps its default, and later callbacks receive a null
     * device.
     */
    public EthernetPort(PrinterDevices printerDevices) {
        if (printerDevices != null) {
            this.mPrinterDevices = printerDevices;
            mIp = printerDevices.getIp();
            mPort = printerDevices.getPort();
            callbackListener = printerDevices.getCallbackListener();
            command = printerDevices.getCommand();
        }
    }

    @Override
    public boolean openPort() {
        try {
            // The connecting callback fires before any name lookup or socket work, so it is
            // reported even when the host cannot be resolved.
            onConnecting(mPrinterDevices);
            mSocket = new Socket();
            // Resolves a host name or a dotted address; an UnknownHostException is caught by the
            // first catch, because it is a subclass of IOException and the more specific handler
            // comes first.
            mInetAddress = Inet4Address.getByName(mIp);
            mSocketAddress = new InetSocketAddress(mInetAddress, mPort);
            // Timeout in milliseconds: the connect gives up after 10 s with an IOException, which
            // takes the failure path below.
            mSocket.connect(mSocketAddress, 10 * 1000);
            LogUtils.e(TAG, "Socket conn success...");
            inputStream = mSocket.getInputStream();
            outputStream = mSocket.getOutputStream();
            // Probing runs before IoReader exists, so getPrinterStatus takes its direct polling
            // path and reads the socket itself.
            if (command == null) {
                // Check out the instruction set type
                onCheckCommand(mPrinterDevices);
                checkPrinterCommand();
            } else {
                setSuccessListen(command);
            }
            // The threads start only after the command set is known. A failed probe throws before
            // this point, so no reader or ping thread is left running.
            isConn = true;
            ioReader = new IoReader();
            ioReader.start();
            pingReader = new PingReader();
            pingReader.start();
            return true;
        } catch (UnknownHostException e) {
            LogUtils.e(TAG, "Socket conn fail:" + e.getMessage());
            onFailure(mPrinterDevices);
        } catch (IOException e) {
            LogUtils.e(TAG, "Socket conn fail:" + e.getMessage());
            e.printStackTrace();
            onFailure(mPrinterDevices);
            // Releases the half-opened socket and streams. The UnknownHostException branch skips
            // this step because nothing was connected.
            closePort();
        }
        return false;
    }

    /**
     * Detecting out the type of instruction
     */
    private void checkPrinterCommand() throws IOException {
        // Probes ESC, CPCL, TSC, then ZPL and keeps the first that answers. Each probe waits up to
        // 2 s, so a silent printer costs about 8 s before openPort fails.
        int status = getPrinterStatus(Command.ESC);
        if (status == -1) {
            status = getPrinterStatus(Command.CPCL);
            if (status == -1) {
                status = getPrinterStatus(Command.TSC);
                if (status == -1) {
                    status = getPrinterStatus(Command.ZPL);
                    // Any reply counts as an answer, because getPrinterStatus returns -1 only when
                    // no bytes arrive; the exception thrown below is handled by openPort, which
                    // reports failure and closes the port.
                    if (status != -1)
                        setSuccessListen(Command.ZPL);
                    else
                        throw new IOException("No instruction set answered");
                } else {
                    setSuccessListen(Command.TSC);
                }
            } else {
                setSuccessListen(Command.CPCL);
            }
        } else {
            setSuccessListen(Command.ESC);
        }

    }

    /**
     * The device bean gets the same command before onSuccess fires, so the success callback always
     * sees a device whose command set is filled in.
     */
    private void setSuccessListen(Command command) {
        this.command = command;
        this.mPrinterDevices.setCommand(command);
        onSuccess(mPrinterDevices);
    }

    /**
     * Returns false when the port is closed or the vector is empty. The finally clause empties the
     * caller's vector on every path, early return included, so its contents can't be sent twice.
     */
    @Override
    public boolean writeDataImmediately(Vector<Byte> data) throws IOException {
        try {
            if (mSocket == null || outputStream == null) {
                return false;
            }
            if (data.size() > 0) {
                outputStream.write(SDKUtils.convertVectorByteToBytes(data), 0, data.size());
                outputStream.flush();
                return true;
            }
        } catch (IOException e) {
            LogUtils.e(TAG, "EthernetPort.class writeDataImmediately method error!" + e.getMessage());
            isConn = false;
            onDisconnect(mPrinterDevices);
            // This overload closes the port after a failed write, unlike the byte[] overload,
            // which only marks the connection lost and notifies.
            closePort();
            throw e;
        } finally {
            data.clear();
        }

        return false;
    }

    /**
     * A null, empty or unconnected write returns false and sends nothing. The caller's array is
     * never altered.
     */
    @Override
    public boolean writeDataImmediately(byte[] data) throws IOException {
        try {
            if (mSocket == null || outputStream == null || data == null) {
                return false;
            }
            if (data.length > 0) {
                outputStream.write(data, 0, data.length);
                outputStream.flush();
                return true;
            }
        } catch (IOException e) {
            LogUtils.e(TAG, "EthernetPort.class writeDataImmediately method error!" + e.getMessage());
            isConn = false;
            onDisconnect(mPrinterDevices);
            // The exception is rethrown, so each of the PDF and bitmap writers below aborts at its
            // first failed write.
            throw e;
        }
        return false;
    }


    @Override
    public boolean writePDFToEsc(File pdfFile, int printWidth) throws Exception {
        // Each PDF page becomes one bitmap scaled to printWidth. A null result means no
        // conversion, and it returns false before anything is sent.
        Bitmap[] bmp = PDFUtils.PDFToBitmap(pdfFile, printWidth);
        if (bmp == null) {
            return false;
        }
        // The cut and reset bytes follow the last page; a PDF with no pages returns false.
        for (int i = 0; i < bmp.length; i++) {
            // Each page is sent as its own ESC raster block, in page order.
            byte[] data = PDFUtils.drawEscPDF(bmp[i]);
            writeDataImmediately(data);
        }
        byte[] cmd = {0x0a, 0x1D, 0x56, 0x42, 0x00, 0x1b, 0x40};
        writeDataImmediately(cmd);
        return bmp.length > 0;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean writePDFToTsc(File pdfFile, int printWidth, int gapMM, boolean cut, boolean dpi200,
                                 boolean compression, int cutHeight) throws Exception {


        if (pdfFile == null) {
            throw new Exception("File cannot be empty");
        }
        if (TextUtils.isEmpty(String.valueOf(printWidth))) {
            throw new Exception("printWidth cannot be empty");
        }
        if (TextUtils.isEmpty(String.valueOf(gapMM))) {
            throw new Exception("gap cannot be empty");
        }
        if (TextUtils.isEmpty(String.valueOf(cutHeight))) {
            throw new Exception("cutHeight cannot be empty");
        }
        // The checks above pass for any int value, so every call reaches this conversion.
        Bitmap[] bmp = PDFUtils.PDFToBitmap(pdfFile, printWidth);
        if (bmp == null) {
            return false;
        }

        // A positive gap or a zero cut height prints each page as one label. Otherwise pages are
        // sliced into strips of cutHeight pixel rows. The single | evaluates both sides, which has
        // no effect here.
        if (gapMM > 0 | (cutHeight == 0)) {// Each page is printed whole, without cutting it into parts

            for (int i = 0; i < bmp.length; i++) {
                // The label size in millimetres is the pixel size divided by dots per millimetre:
                // 8 at 200 dpi, otherwise 12. For example, a 576 by 800 pixel page gives SIZE 72
                // mm,100 mm at 200 dpi and 48 mm,66 mm otherwise; integer division drops
                // fractions.
                String sizestr = "\r\nSIZE " + (bmp[i].getWidth() / (dpi200 ? 8 : 12)) + " mm," + (bmp[i].getHeight() / (dpi200 ? 8 : 12)) + " mm\r\n";
                writeDataImmediately(sizestr.getBytes("GB18030"));
                String gapstr = "GAP " + gapMM + " mm,0 mm\r\n";
                // With cut set, only the last page enables the cutter, so a multi-page job is cut
                // once, after its final label.
                if (cut && i == (bmp.length - 1)) {
                    writeDataImmediately("SET CUTTER 1\r\n".getBytes("GB18030"));
                } else {
                    writeDataImmediately("SET CUTTER OFF\r\n".getBytes("GB18030"));
                }
                writeDataImmediately(gapstr.getBytes("GB18030"));
                String cls = "CLS\r\n";
                writeDataImmediately(cls.getBytes("GB18030"));
                // compression only chooses which PDFUtils encoder produces the bitmap bytes; the
                // SIZE, GAP, CLS and PRINT framing around them is the same.
                if (compression) {
                    byte[] data = PDFUtils.drawTscPDFLib(bmp[i]);
                    writeDataImmediately(data);
                } else {
                    byte[] data = PDFUtils.drawTscPDF(bmp[i]);
                    writeDataImmediately(data);
                }
                String print = "\r\nPRINT 1\r\n";
                writeDataImmediately(print.getBytes("GB18030"));
                // Returns from inside the loop after the last page; a PDF with no pages skips the
                // loop and ends with false.
                if (i == bmp.length - 1) {
                    return true;
                }
            }
        } else {
            for (int i = 0; i < bmp.length; i++) {
                // cutHeight is used as the strip height in pixel rows. With no gap, the strips go
                // out back to back with GAP 0.
                List<Bitmap> mlist = ImageCrop(bmp[i], cutHeight);
                for (int j = 0; j < mlist.size(); j++) {
                    String sizestr = "\r\nSIZE " + (mlist.get(j).getWidth() / (dpi200 ? 8 : 12)) + " mm," + (mlist.get(j).getHeight() / (dpi200 ? 8 : 12)) + " mm\r\n";
                    writeDataImmediately(sizestr.getBytes("GB18030"));
                    String gapstr = "GAP 0 mm,0 mm\r\n";
                    // The cutter is enabled only for the final strip of the final page, so the
                    // strips of all pages feed out as one continuous run.
                    if (cut && j == (mlist.size() - 1) && i == (bmp.length - 1)) {
                        writeDataImmediately("SET CUTTER 1\r\n".getBytes("GB18030"));
                    } else {
                        writeDataImmediately("SET CUTTER OFF\r\n".getBytes("GB18030"));
                    }
                    writeDataImmediately(gapstr.getBytes("GB18030"));
                    String cls = "CLS\r\n";
                    writeDataImmediately(cls.getBytes("GB18030"));
                    if (compression) {
                        byte[] data = PDFUtils.drawTscPDFLib(mlist.get(j));
                        writeDataImmediately(data);
                    } else {
                        byte[] data = PDFUtils.drawTscPDF(mlist.get(j));
                        writeDataImmediately(data);
                    }
                    String print = "\r\nPRINT 1\r\n";
                    writeDataImmediately(print.getBytes("GB18030"));
                }
                // Only the last page's strip list is cleared before returning true; earlier lists
                // are simply replaced on the next pass.
                if (i == bmp.length - 1) {
                    mlist.clear();
                    return true;
                }
            }
        }

        // Reached only when the PDF converted to zero pages.
        return false;
    }

    /**
     * Unlike writePDFToTsc, the gap is always 0 mm here, and the image is resized by this method
     * rather than by PDFUtils.
     */
    @Override
    public boolean writeBitmapToTsc(Bitmap bmp, int printWidth, boolean cut, boolean dpi200,
                                    boolean compression, int cutHeight) throws Exception {
        if (bmp == null) {
            throw new Exception("Bitmap cannot be empty");
        }
        if (TextUtils.isEmpty(String.valueOf(printWidth))) {
            throw new Exception("printWidth cannot be empty");
        }
        if (TextUtils.isEmpty(String.valueOf(cutHeight))) {
            throw new Exception("cutHeight cannot be empty");
        }
        if (bmp != null) {

            // Rounds the width up to a whole number of bytes of dots, for example 570 to 576 and
            // 576 to 576.
            int bitmapWidth = (printWidth + 7)/8 * 8;
            // Keeps the aspect ratio: a 400 by 300 source at width 576 becomes 576 * 300 / 400 =
            // 432 rows. The multiplication happens first, so precision is kept until the final
            // division.
            int bitmapHeight = bitmapWidth * bmp.getHeight() / bmp.getWidth();
            LogUtils.d("BMP", "bmp.getWidth() " + bmp.getWidth());

            bmp = GpUtils.resizeImage(bmp, bitmapWidth, bitmapHeight);

                // A cutHeight of 0 prints the image whole, as one strip.
                List<Bitmap> mlist = ImageCrop(bmp, cutHeight == 0 ? bmp.getHeight() : cutHeight);
                for (int j = 0; j < mlist.size(); j++) {
                    String sizestr = "\r\nSIZE " + (mlist.get(j).getWidth() / (dpi200 ? 8 : 12)) + " mm," + (mlist.get(j).getHeight() / (dpi200 ? 8 : 12)) + " mm\r\n";
                    writeDataImmediately(sizestr.getBytes("GB18030"));
                    String gapstr = "GAP 0 mm,0 mm\r\n";
                    writeDataImmediately(gapstr.getBytes("GB18030"));
                    // With cut set, the cutter is enabled only on the last strip, so the whole
                    // image comes out as one piece.
                    if (cut && j == (mlist.size() - 1)) {
                        writeDataImmediately("SET CUTTER 1\r\n".getBytes("GB18030"));
                    } else {
                        writeDataImmediately("SET CUTTER OFF\r\n".getBytes("GB18030"));
                    }
                    String cls = "CLS\r\n";
                    writeDataImmediately(cls.getBytes("GB18030"));
                    if (compression) {
                        byte[] data = PDFUtils.drawTscPDFLib(mlist.get(j));
                        writeDataImmediately(data);
                    } else {
                        byte[] data = PDFUtils.drawTscPDF(mlist.get(j));
                        writeDataImmediately(data);
                    }
                    String print = "\r\nPRINT 1\r\n";
                    writeDataImmediately(print.getBytes("GB18030"));
                    // Returns after the last strip; the loop always ends here when at least one
                    // strip exists.
                    if (j == (mlist.size() - 1)) {
                        return true;
                    }

                }
            }

        // Reached only when the crop produced no strips.
        return false;
    }

    /**
     * Tailoring pictures
     *
     * @param bitmap      source picture
     * @param photoheight height of each part
     * @return the parts from top to bottom
     */
    public static List<Bitmap> ImageCrop(Bitmap bitmap, int photoheight) {
        List<Bitmap> list = new ArrayList<>();
        int y = 0;
        // Rows left over after the last full strip; they become one shorter final strip.
        int rem = bitmap.getHeight() % photoheight;
        // Emits full strips from the top. For a height of 1000 and strips of 300, it cuts at y =
        // 0, 300 and 600 (limit 1000 - 100 = 900), then the remainder strip of 100 rows at y =
        // 900.
        while (bitmap.getHeight() - bitmap.getHeight() % photoheight > y) {
            Bitmap cp = cutBitmap(bitmap, y, photoheight);
            list.add(cp);
            y += photoheight;
        }
        if (rem > 0) {
            Bitmap cp = cutBitmap(bitmap, bitmap.getHeight() -
                    bitmap.getHeight() % photoheight, bitmap.getHeight() % photoheight);
            list.add(cp);
        }
        return list;
    }

    /**
     * Bitmap cutting method
     *
     * @param bitmap source picture
     * @param y      top of the part
     * @param height height of the part
     * @return the part at full width
     */
    public static Bitmap cutBitmap(Bitmap bitmap, int y, int height) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        LogUtils.e(TAG, "w:" + w + ",h:" + h);
        // A null matrix and false filter make this a plain full-width crop with no scaling.
        return Bitmap.createBitmap(bitmap, 0, y, w, height, null, false);
    }


    /**
     * Get printer status
     *
     * @param command Command instruction
     * @return printer status, or -1 if there is no reply
     */
    @Override
    public int getPrinterStatus(Command command) throws IOException {
        // A null command returns -1 without sending anything.
        if (command == null) {
            return -1;
        }
        if (inputStream == null) {
            throw new IOException("Please connect Printer first...");
        }

        // Clearing first means only bytes that arrive after this request are taken as the reply.
        synchronized (lock) {
            if (byteArrayOutputStream.size() > 0) {
                byteArrayOutputStream.reset();
            }
        }
        byte[] cmd;
        switch (command) {
            case ESC:
                cmd = new byte[]{0x10, 0x04, 0x02};
                writeDataImmediately(cmd);
                break;
            case TSC:
                cmd = new byte[]{0x1B, '!', '?', '\r', '\n'};
                writeDataImmediately(cmd);
                break;
            case CPCL:
                cmd = new byte[]{0x1B, 0x68};
                writeDataImmediately(cmd);
                break;
            case ZPL:
                cmd = "~HS".getBytes();
                writeDataImmediately(cmd);
                break;
        }

        int length = 0;
        byte[] data = null;
        //The default end time of 2 seconds available for reading
        long endTime = SystemClock.elapsedRealtime() + 2000;
        // This path is used while openPort probes, before IoReader exists. It polls every 100 ms
        // and stops at the first successful read, so a reply split across packets may be returned
        // only in part.
        if (ioReader == null) {
            do {
                    if (inputStream.available() > 0) {
                        if (data == null) {
                            // The array is sized to the bytes available at first arrival, and
                            // later reads into it take at most that many bytes.
                            data = new byte[inputStream.available()];
                        }
                        length = inputStream.read(data);
                    }
                    if (length > 0) {
                        break;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                    }
                } while (endTime > SystemClock.elapsedRealtime());
        } else {
            // lock.wait releases the monitor, so IoReader can append and notifyAll; a notify ends
            // the wait early, while the timeout keeps the deadline checked.
            synchronized (lock) {
                if (command == Command.ZPL) {
                    // The ZPL reply is collected over the whole timeout
                    while (endTime > SystemClock.elapsedRealtime()) {
                        try {
                            lock.wait(1000);
                        } catch (InterruptedException e) {
                            LogUtils.e(TAG, "getPrinterStatus InterruptedException:" + e.getMessage());
                        }
                    }
                } else {
                    // For ESC, TSC and CPCL, the first bytes delivered end the wait, so the reply
                    // is whatever IoReader had appended by then.
                    while (byteArrayOutputStream.size() == 0 && endTime > SystemClock.elapsedRealtime()) {
                        try {
                            lock.wait(500);
                        } catch (InterruptedException e) {
                            LogUtils.e(TAG, "getPrinterStatus wait InterruptedException:" + e.getMessage());
                        }
                    }
                }
                if (byteArrayOutputStream != null && byteArrayOutputStream.size() > 0) {
                    length = byteArrayOutputStream.size();
                    data = byteArrayOutputStream.toByteArray();
                }
            }
        }
        // A reply of any length is handed to PrinterState.resolveData together with the command
        // set, which decides how the bytes are read; no reply within 2 s gives -1.
        if (length > 0) {
            return PrinterState.resolveData(data, command);
        }
        return -1;
    }

    /**
     * get printer power
     *
     * @return Printer power level 1 to 5, or -1
     */
    @Override
    public int getPower() throws IOException {
        if (inputStream == null) {
            throw new IOException("Please connect Printer first...");
        }
        synchronized (lock) {
            if (byteArrayOutputStream.size() > 0) {
                byteArrayOutputStream.reset();
            }
        }
        byte[] cmd = new byte[]{0x1f, 0x1b, 0x1f, (byte) 0xa8, 0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x77};
        // Uses the overload that does not close the port on failure, so an IOException here
        // propagates to the caller after the disconnect callback.
        writeDataImmediately(cmd);

        int length = 0;
        byte[] data = null;
        //The default end time of 2 seconds available for reading
        long endTime = SystemClock.elapsedRealtime() + 2000;
        if (ioReader == null) {
            do {
                    if (inputStream.available() > 0) {
                        if (data == null) {
                            data = new byte[inputStream.available()];
                        }
                        length = inputStream.read(data);
                    }
                    if (length > 0) {
                        break;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                    }
                } while (endTime > SystemClock.elapsedRealtime());
        } else {
            synchronized (lock) {
                while (byteArrayOutputStream.size() == 0 && endTime > SystemClock.elapsedRealtime()) {
                    try {
                        lock.wait(500);
                    } catch (InterruptedException e) {
                    }
                }
                if (byteArrayOutputStream != null && byteArrayOutputStream.size() > 0) {
                    length = byteArrayOutputStream.size();
                    data = byteArrayOutputStream.toByteArray();
                }
            }
            if (data != null) {
                LogUtils.e(TAG, "model length" + length + "\thex:\t" + HexUtils.byte2HexStr(data));
            }
        }
        if (length > 0) {
            // The first reply byte is an ASCII digit: '1' through '5' map to levels 1 to 5, and
            // any other byte or an empty reply gives -1.
            if (data[0] == 0x31) {
                return 1;
            } else if (data[0] == 0x32) {
                return 2;
            } else if (data[0] == 0x33) {
                return 3;
            } else if (data[0] == 0x34) {
                return 4;
            } else if (data[0] == 0x35) {
                return 5;
            }
        }
        return -1;
    }

    /**
     * Obtain the printer model
     *
     * @param command Get printer models based on instruction set
     */
    @Override
    public String getPrinterModel(Command command) throws IOException {

        if (command == null) {
            return "";
        }
        synchronized (lock) {
            if (byteArrayOutputStream.size() > 0) {
                byteArrayOutputStream.reset();
            }
        }
        byte[] cmd;
        switch (command) {
            case ESC:
                cmd = new byte[]{0x1d, 0x49, 0x43};
                writeDataImmediately(cmd);
                break;
            case TSC:
                cmd = new byte[]{0x7E, 0x21, 0x54, '\r', '\n'};
                writeDataImmediately(cmd);
                break;
            case CPCL:
                cmd = new byte[]{0x1B, 0x76};
                writeDataImmediately(cmd);
                break;
        }
        // Neither path below stops early, so every call takes the full 2 s and collects all bytes
        // that arrive in that window.
        byte[] data = null;
        //The default end time of 2 seconds available for reading
        long endTime = SystemClock.elapsedRealtime() + 2000;

        if (ioReader == null) {
            do {
                    if (inputStream.available() > 0) {
                        if (data == null) {
                            data = new byte[inputStream.available()];
                        }
                        // Later reads reuse the same array, so in this path the result holds the
                        // last read's bytes within the first chunk's size.
                        inputStream.read(data);
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                    }
                } while (endTime > SystemClock.elapsedRealtime());
        } else {
            synchronized (lock) {
                while (endTime > SystemClock.elapsedRealtime()) {
                    try {
                        lock.wait(500);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
        // In the direct polling path nothing fills the shared buffer after the reset above, so the
        // result comes from data instead.
        if (byteArrayOutputStream != null && byteArrayOutputStream.size() > 0) {
            LogUtils.e(TAG, "model length" + byteArrayOutputStream.size());
            return byteArrayOutputStream.toString();
        }
        // The reply bytes are decoded with the platform default charset.
        return data == null ? null : new String(data);
    }

    /**
     * Sends a text request and returns the raw reply bytes, or null if nothing arrives within 2 s.
     */
    @Override
    public byte[] getKey() throws IOException {
        if (inputStream == null) {
            throw new IOException("Please connect Printer first...");
        }
        synchronized (lock) {
            if (byteArrayOutputStream.size() > 0) {
                byteArrayOutputStream.reset();
            }
        }
        String cmd = "READ_INFO ID\r\n";
        // The request is encoded in GB18030, the same charset the TSC writers use for their text
        // commands.
        writeDataImmediately(cmd.getBytes("GB18030"));
        byte[] data = null;
        int length = 0;
        //The default end time of 2 seconds available for reading
        long endTime = SystemClock.elapsedRealtime() + 2000;
        if (ioReader == null) {
            do {
                    if (inputStream.available() > 0) {
                        if (data == null) {
                            data = new byte[inputStream.available()];
                        }
                        length = inputStream.read(data);
                    }
                    if (length > 0) {
                        break;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                } while (endTime > SystemClock.elapsedRealtime());
        } else {
            synchronized (lock) {
                while (byteArrayOutputStream.size() == 0 && endTime > SystemClock.elapsedRealtime()) {
                    try {
                        lock.wait(500);
                    } catch (InterruptedException e) {
                    }
                }
                if (byteArrayOutputStream != null && byteArrayOutputStream.size() > 0) {
                    length = byteArrayOutputStream.size();
                    data = byteArrayOutputStream.toByteArray();
                }
            }
            if (data != null) {
                LogUtils.e(TAG, "model length" + length + "\thex:\t" + HexUtils.byte2HexStr(data));
                return data;
            }
        }


        return data;
    }

    /**
     * Returns the raw reply to this request, or null when nothing arrives within 2 s.
     */
    @Override
    public byte[] getUuid() throws IOException {

        synchronized (lock) {
            if (byteArrayOutputStream.size() > 0) {
                byteArrayOutputStream.reset();
            }
        }
        byte[] cmd = new byte[]{0x1d, 0x49, 0x44};
        writeDataImmediately(cmd);
        byte[] data = null;
        // This local shadows the field len that IoReader updates.
        int len = 0;
        //The default end time of 2 seconds available for reading
        long endTime = SystemClock.elapsedRealtime() + 2000;
        if (ioReader == null) {
            do {
                    if (inputStream.available() > 0) {
                        // A fresh array is made for each read, sized to the bytes available at
                        // that moment.
                        data = new byte[inputStream.available()];
                        len = inputStream.read(data);
                    }
                    if (len > 0) {
                        break;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                } while (endTime > SystemClock.elapsedRealtime());
        } else {
            synchronized (lock) {
                while (byteArrayOutputStream.size() == 0 && endTime > SystemClock.elapsedRealtime()) {
                    try {
                        lock.wait(500);
                    } catch (InterruptedException e) {
                    }
                }
                if (byteArrayOutputStream != null && byteArrayOutputStream.size() > 0) {
                    // Returns as soon as the first bytes have been appended, while still holding
                    // the lock.
                    return byteArrayOutputStream.toByteArray();
                }
            }
        }
        return data;
    }

    @Override
    public Command getCommand() {
        return command;
    }

    @Override
    public boolean getConnectStatus() {
        return isConn;
    }

    @Override
    public PrinterDevices getPrinterDevices() {
        return mPrinterDevices;
    }

    @Override
    public void setCommand(Command command) {
        this.command = command;
    }

    /**
     * Ping Thread monitoring connection status, once per second;
     * 100% packet loss or no output disconnects the socket
     */
    class PingReader extends Thread {
        /**
         * Held in a field so the finally block can destroy the current ping process whether the
         * cycle succeeds or fails.
         */
        Process p;
        private boolean isRun = true;

        public PingReader() {
        }

        public void cancel() {
            this.isRun = false;
        }

        @Override
        public void run() {

            while (isRun) {
                try {
                    // closePort's interrupt wakes this sleep with an exception; the catch logs it,
                    // and the loop then sees isRun already false and ends.
                    super.sleep(1000);
                    LogUtils.e(TAG, "PingReader thread run...");
                    // Each cycle sends 2 echo requests with a 2 s deadline, so one check takes
                    // about 1 s of sleep plus up to 2 s of ping.
                    p = Runtime.getRuntime().exec(new String[]{"ping", "-c", "2", "-w", "2", mIp});
                    InputStream input = p.getInputStream();
                    BufferedReader in = new BufferedReader(new InputStreamReader(input));
                    //Reads the output from the command
                    StringBuffer stringBuffer = new StringBuffer();
                    String content = "";
                    // Reads until the ping process closes its output, so the whole summary is in
                    // the buffer before it is tested.
                    while((content=in.readLine())!=null){
                        stringBuffer.append(content);
                    }
                    input.close();
                    in.close();
                    String result = stringBuffer.toString();
                    // Full packet loss or empty output means the printer is unreachable
                    if (result.contains("100%") || "".equals(result)) {
                        onDisconnect(mPrinterDevices);
                        // closePort cancels and clears this thread too, so at most one disconnect
                        // is reported per ping failure.
                        closePort();
                    }
                } catch (Exception ex) {
                    LogUtils.e(TAG, "PingReader error!" + ex.getMessage());
                    ex.printStackTrace();
                } finally {
                    if(p != null) {
                        // Destroys the process every cycle, so no ping process outlives its check.
                        p.destroy();
                    }
                }
            }
        }
    }

    /**
     * Returns 0 at once when nothing is waiting, instead of blocking; the log line prints the
     * whole array, including bytes this call did not fill.
     */
    @Override
    public int readData(byte[] data) throws IOException {

        if (mSocket == null || inputStream == null) {
            throw new IOException();
        }
        try {
            int len = 0;
            if (inputStream.available() > 0) {
                len = inputStream.read(data);
            }
            LogUtils.e(TAG, "printer data return : \t" + HexUtils.byte2HexStr(data));
            return len;
        } catch (IOException e) {
            LogUtils.e(TAG, "Device connection device is lost:" + e.getMessage());
            isConn = false;
            onDisconnect(mPrinterDevices);
            // A read failure tears the connection down before the exception is rethrown to the
            // caller.
            closePort();
            throw e;
        }
    }

    /**
     * Runs for the life of the connection. Each read blocks until bytes arrive, the stream ends,
     * or closePort closes the socket, which makes the read throw and ends the loop.
     */
    class IoReader extends Thread {
        private boolean isRun = true;

        public IoReader() {
        }

        public void cancel() {
            this.isRun = false;
        }

        @Override
        public void run() {
            try {
                while (isRun) {

                    LogUtils.e(TAG, "IoReader thread run...");
                    // Stores the count in the shared field len rather than in a local.
                    len = inputStream.read(buffer);
                    if (len > 0) {
                        LogUtils.e(TAG, "rend " + len + " bytes");
                        synchronized (lock) {
                            // The chunk is copied out of buffer because the next read overwrites
                            // it. Appending and notifying under lock makes the bytes visible to a
                            // waiting query method once it wakes.
                            byte[] data = SDKUtils.subBytes(buffer, 0, len);
                            byteArrayOutputStream.write(data);
                            lock.notifyAll();
                            Thread.sleep(10);
                            // onReceive runs while the lock is held, so query methods cannot take
                            // the buffer until the callback returns.
                            onReceive(mPrinterDevices, data);
                        }

                    } else if (len == -1) {
                        isConn = false;
                        onDisconnect(mPrinterDevices);
                        // closePort sets isRun to false through cancel, so the loop stops after
                        // this pass and the finally block does not report the disconnect a second
                        // time.
                        closePort();
                    }
                }
            } catch (Exception ex) {
                LogUtils.e(TAG, "socket Disconnect:" + ex.getMessage());
                ex.printStackTrace();
            } finally {
                // closePort cancels this reader, so only a read that failed while running reports
                // the loss and closes the port.
                if (isRun) {
                    onDisconnect(mPrinterDevices);
                    closePort();
                }
            }
        }
    }



    /**
     * Synchronized because the reader thread, the ping thread, failed writes and callers can all
     * close at once; a second call finds the threads and socket already cleared.
     */
    @Override
    public synchronized boolean closePort() {
        try {
            isConn = false;
            command = null;
            if (pingReader != null) {
                pingReader.cancel();
                if (!pingReader.isInterrupted()) {
                    // The interrupt wakes PingReader from its sleep; IoReader is freed instead by
                    // the socket close below, which ends its blocking read.
                    pingReader.interrupt();
                }
                pingReader = null;
            }
            if (ioReader != null) {
                ioReader.cancel();
                if (!ioReader.isInterrupted()) {
                    ioReader.interrupt();
                }
                ioReader = null;
            }
            if (outputStream != null) {
                outputStream.flush();
                // Flushes before closing so bytes written but not yet sent are pushed out first.
                outputStream.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
            if (byteArrayOutputStream != null) {
                // The shared reply buffer is closed too; closing it does not stop later writes or
                // resets, so the next openPort can reuse it.
                byteArrayOutputStream.close();
            }

            if (mSocket != null) {
                mSocket.close();
                mSocket = null;
            }

            return true;
        } catch (IOException ex) {
            // An IOException stops the remaining steps, so a failed stream close leaves the socket
            // open and mSocket set, and false is returned.
            LogUtils.e(TAG, "Close port error!" + ex.getMessage());
            return false;
        }
    }

}
