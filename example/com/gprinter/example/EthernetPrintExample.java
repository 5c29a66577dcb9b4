/*
 * Connects to a network printer, reads its status, battery level and model, then prints one label
 * holding a black bar, all from a worker thread. The port reports connection events through the
 * listener on the main looper, so the test thread keeps draining that looper until the worker
 * ends. The port owns the socket from openPort until closePort.
 */
package com.gprinter.example;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.gprinter.bean.PrinterDevices;
import com.gprinter.interfaces.PortConnectListener;
import com.gprinter.io.EthernetPort;
import com.gprinter.io.PortManager;
import com.gprinter.stubs.RealTimeClock;
import com.gprinter.utils.Command;
import com.gprinter.utils.HexUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's example: what an app does to print a label over the network. It runs under
 * Robolectric, against the printer that the properties printer.ip and printer.port name
 * (127.0.0.1 and 9100 by default, where the stand-in printer listens).
 */
@RunWith(RobolectricTestRunner.class)
public class EthernetPrintExample {

    @Test
    public void printLabel() throws Exception {
        RealTimeClock clock = RealTimeClock.begin();
        PrinterDevices printer = new PrinterDevices();
        printer.setIp(System.getProperty("printer.ip", "127.0.0.1"));
        printer.setPort(Integer.getInteger("printer.port", 9100));
        final EthernetPort port = new EthernetPort(printer);
        final PortConnectListener listener = new PortConnectListener() {
            public void onConnecting(PrinterDevices devices) {
                System.out.println("connecting to " + devices.getIp() + ":" + devices.getPort());
            }

            public void onCheckCommand(PrinterDevices devices) {
                System.out.println("probing the command set");
            }

            public void onSuccess(PrinterDevices devices, PortManager portManager) {
                System.out.println("connected, command set " + devices.getCommand());
            }

            public void onReceive(PrinterDevices devices, byte[] data) {
                System.out.println("received " + HexUtils.byte2HexStr(data));
            }

            public void onFailure(PrinterDevices devices) {
                System.out.println("connection failed");
            }

            public void onDisconnect(PrinterDevices devices) {
                System.out.println("disconnected");
            }
        };
        // Android allows no network on the main thread: the port is opened and used on another.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A false result means the connection or the command set probe failed;
                    // onFailure has been posted and nothing is written.
                    if (!port.openPort(listener)) {
                        return;
                    }
                    // This is either the preset set or the one the probe found, and the status and
                    // model queries below are phrased in it.
                    Command command = port.getCommand();
                    System.out.println("status " + port.getPrinterStatus(command));
                    System.out.println("battery level " + port.getPower());
                    System.out.println("model " + port.getPrinterModel(command));
                    Bitmap label = Bitmap.createBitmap(384, 96, Bitmap.Config.ARGB_8888);
                    label.eraseColor(Color.WHITE);
                    // Fills x 32 to 351 and y 24 to 71, a 320 by 48 bar centred in the 384 by 96
                    // label.
                    for (int y = 24; y < 72; y++) {
                        for (int x = 32; x < 352; x++) {
                            label.setPixel(x, y, Color.BLACK);
                        }
                    }
                    // The image is already 384 wide, so it needs no scaling. A strip height of 96
                    // equals the image height, so it goes out as one uncompressed label of 384 by
                    // 96 dots.
                    System.out.println("label printed " + port.writeBitmapToTsc(label, 384, true, true, false, 96));
                    port.closePort();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        worker.start();
        // The listener is called on the main thread, so the main looper runs while the worker does.
        while (worker.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle runs whatever the worker posted just before it ended.
        shadowOf(Looper.getMainLooper()).idle();
        clock.finish();
    }
}
