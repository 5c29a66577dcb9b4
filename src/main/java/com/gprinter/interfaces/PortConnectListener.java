package com.gprinter.interfaces;

import com.gprinter.bean.PrinterDevices;
import com.gprinter.io.PortManager;

/**
 * Connection events of a port, handed to openPort. Called on the main thread.
 */
public interface PortConnectListener {
    void onConnecting(PrinterDevices devices);

    void onCheckCommand(PrinterDevices devices);

    /**
     * @param portManager the port that connected, ready to write to
     */
    void onSuccess(PrinterDevices devices, PortManager portManager);

    void onReceive(PrinterDevices devices, byte[] data);

    void onFailure(PrinterDevices devices);

    void onDisconnect(PrinterDevices devices);
}
