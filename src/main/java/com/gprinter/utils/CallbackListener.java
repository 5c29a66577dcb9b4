package com.gprinter.utils;

import com.gprinter.bean.PrinterDevices;

/**
 * Connection events of a port, set on PrinterDevices. Called on the main thread.
 */
public interface CallbackListener {
    void onConnecting();

    void onCheckCommand();

    void onSuccess(PrinterDevices printerDevices);

    void onReceive(byte[] data);

    void onFailure();

    void onDisconnect();
}
