package com.gprinter.io;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.gprinter.bean.PrinterDevices;
import com.gprinter.interfaces.PortConnectListener;
import com.gprinter.utils.CallbackListener;
import com.gprinter.utils.HexUtils;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A listener of both kinds that records the events a port reports, one word each; those that
 * reach the device's CallbackListener start with "callback".
 */
class Events implements PortConnectListener, CallbackListener {
    final List<String> list = new CopyOnWriteArrayList<>();

    public void onConnecting(PrinterDevices devices) { list.add("connecting"); }
    public void onCheckCommand(PrinterDevices devices) { list.add("check"); }
    public void onSuccess(PrinterDevices devices, PortManager portManager) { list.add("success " + devices.getCommand()); }
    public void onReceive(PrinterDevices devices, byte[] data) { list.add("receive " + HexUtils.byte2HexStr(data)); }
    public void onFailure(PrinterDevices devices) { list.add("failure"); }
    public void onDisconnect(PrinterDevices devices) { list.add("disconnect"); }
    public void onConnecting() { list.add("callback connecting"); }
    public void onCheckCommand() { list.add("callback check"); }
    public void onSuccess(PrinterDevices devices) { list.add("callback success " + devices.getCommand()); }
    public void onReceive(byte[] data) { list.add("callback receive"); }
    public void onFailure() { list.add("callback failure"); }
    public void onDisconnect() { list.add("callback disconnect"); }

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
