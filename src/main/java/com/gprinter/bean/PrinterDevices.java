/*
 * A plain holder of one printer's connection settings, shared by reference between the app and the
 * port. No setter checks its argument, so every field stays null or zero until it is set.
 */
package com.gprinter.bean;

import android.content.Context;

import com.gprinter.utils.CallbackListener;
import com.gprinter.utils.Command;

/**
 * The printer an app hands to a port: ip and port for EthernetPort, context and MAC address for
 * BleBlueToothPort. A preset command skips the command set probe; ble is the BLE packet size.
 */
public class PrinterDevices {
    private Context context;
    private int id;
    private String macAddress;
    private String ip;
    private int port;
    /**
     * Left null, the port probes the printer's command sets on connect; when set, the probe is
     * skipped and this set is used as is.
     */
    private Command command;
    /**
     * An optional second listener. The Ethernet port reports each connection event to it just
     * before the matching PortConnectListener call.
     */
    private CallbackListener callbackListener;
    private int ble;
    private String blueName;

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public Command getCommand() {
        return command;
    }

    public void setCommand(Command command) {
        this.command = command;
    }

    public CallbackListener getCallbackListener() {
        return callbackListener;
    }

    public void setCallbackListener(CallbackListener callbackListener) {
        this.callbackListener = callbackListener;
    }

    public int getBle() {
        return ble;
    }

    public void setBle(int ble) {
        this.ble = ble;
    }

    public String getBlueName() {
        return blueName;
    }

    public void setBlueName(String blueName) {
        this.blueName = blueName;
    }

    @Override
    public String toString() {
        // Leaves out context and callbackListener, so the text holds only plain values.
        return "PrinterDevices{id=" + id + ", macAddress=" + macAddress + ", blueName=" + blueName
                + ", ip=" + ip + ", port=" + port + ", command=" + command + ", ble=" + ble + "}";
    }
}
