package com.gprinter.io;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.gprinter.bean.PrinterDevices;
import com.gprinter.interfaces.PortConnectListener;
import com.gprinter.utils.HexUtils;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A listener that records the events a port reports, one word each.
 */
class Events implements PortConnectListener {
    final List<String> list = new CopyOnWriteArrayList<>();

    public void onConnecting(PrinterDevices devices) { list.add("connecting"); }
    public void onCheckCommand(PrinterDevices devices) { list.add("check"); }
    public void onSuccess(PrinterDevices devices, PortManager portManager) { list.add("success " + devices.getCommand()); }
    public void onReceive(PrinterDevices devices, byte[] data) { list.add("receive " + HexUtils.byte2HexStr(data)); }
    public void onFailure(PrinterDevices devices) { list.add("failure"); }
    public void onDisconnect(PrinterDevices devices) { list.add("disconnect"); }

    /** Runs the main looper until the event is heard, for at most 5 s. */
    void await(final String event) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() { return list.contains(event); }
        });
    }

    /** Runs the main looper until the condition holds, for at most 5 s. */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
