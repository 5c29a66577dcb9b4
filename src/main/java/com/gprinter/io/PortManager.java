/*
 * Base class for printer ports: it holds the streams and two listeners, and turns connection
 * events into callbacks on the UI thread. Open, close, read, write, status queries and the UDP
 * methods here return fixed defaults (false, 0, -1, "" or null) or do nothing, so a port works
 * only through subclass overrides. openPort(listener) stores the listener before delegating to
 * openPort(). Each event helper ignores a null device, logs, then posts a Runnable that calls
 * callbackListener first and listener second, skipping whichever is null.
 */
package com.gprinter.io;

import android.graphics.Bitmap;

import com.gprinter.bean.PrinterDevices;
import com.gprinter.interfaces.PortConnectListener;
import com.gprinter.udp.UdpCallBack;
import com.gprinter.udp.UdpCommand;
import com.gprinter.udp.ethernet.EthernetDeviceResp;
import com.gprinter.utils.CallbackListener;
import com.gprinter.utils.Command;
import com.gprinter.utils.HexUtils;
import com.gprinter.utils.LogUtils;
import com.gprinter.utils.UIThreadManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public abstract class PortManager {
    String TAG = PortManager.class.getSimpleName();

    /**
     * Nothing in this class assigns the streams, so the getters return null until a subclass sets
     * them.
     */
    protected OutputStream outputStream;
    protected InputStream inputStream;
    /**
     * Both listeners get every event: callbackListener through slimmer calls, and listener also
     * with the device (and, on success, this port).
     */
    protected CallbackListener callbackListener;
    protected PortConnectListener listener;

    public PortManager() {
    }

    public boolean openPort(){
        return false;
    }

    /**
     * The listener is stored before openPort() runs, so events fired during an overriding open
     * reach it; the result is whatever openPort() returns, false by default.
     */
    public boolean openPort(PortConnectListener listener){
        this.listener = listener;
        return openPort();
    }

    /**
     * 是否连接成功
     * @return
     */
   public boolean getConnectStatus(){
        return false;
    }

    /**
     * Synchronized on the instance, like the two stream getters, so an overriding close cannot run
     * at the same time as a getter call on the same port.
     */
    public synchronized boolean closePort(){
        return  false;
    }

    public synchronized InputStream getInputStream(){
        return inputStream;
    }

    public synchronized OutputStream getOutputStream(){
        return outputStream;
    }

    /**
     * Default reports 0 bytes read and leaves the buffer untouched.
     */
    public int readData(byte[] buffer) throws IOException {
       return 0;
    }

    /**
     * Logging happens on the calling thread; the listener calls run later on the UI thread, so the
     * caller does not wait for them.
     */
    protected void onConnecting(final PrinterDevices device){
        if (device==null){
            return;
        }
        LogUtils.e(TAG,"onConnecting...正在连接："+device.toString());
        UIThreadManager.onUIThread(new Runnable() {
            @Override
            public void run() {
                if (callbackListener!=null){
                    callbackListener.onConnecting(); }
                if (listener!=null){
                listener.onConnecting(device);
                }
            }
        });
    }

    /**
     * Fired while the command type of the device is being queried; same null check and dispatch
     * order as the other helpers.
     */
    protected void onCheckCommand(final PrinterDevices device){
        if (device==null){
            return;
        }
        LogUtils.e(TAG,"onCheckCommand...查询指令类型："+device);
        UIThreadManager.onUIThread(new Runnable() {
            @Override
            public void run() {
                if (callbackListener!=null) {
                    callbackListener.onCheckCommand();
                }
                if (listener!=null) {
                    listener.onCheckCommand(device);
                }
            }
        });
    }

    /**
     * Passes PortManager.this so the listener receives the port it can write through after
     * connecting.
     */
    protected void onSuccess(final PrinterDevices device){
        if (device==null){
            return;
        }
        LogUtils.e(TAG,"onSuccess...连接成功："+device.toString());
        UIThreadManager.onUIThread(new Runnable() {
            @Override
            public void run() {
                if (callbackListener!=null) {
                    callbackListener.onSuccess(device); }
                if (listener!=null) {
                listener.onSuccess(device,PortManager.this);
                }
            }
        });
    }

    /**
     * Returns early if either the buffer or the device is null. The same array reference goes to
     * both callbacks after the UI-thread hop, so changes the caller makes to it before then can
     * show up in what they receive.
     */
    protected void onReceive(final PrinterDevices device, final byte[] buffer){
        if (buffer==null||device==null){
            return;
        }
        LogUtils.e(TAG,"onReceive...接收到数据："+ HexUtils.byte2HexStr(buffer));
        UIThreadManager.onUIThread(new Runnable() {
            @Override
            public void run() {
                if (callbackListener!=null) {
                    callbackListener.onReceive(buffer); }
                if (listener!=null) {
                listener.onReceive(device,buffer);
                }
            }
        });
    }

    /**
     * Unlike onSuccess, listener gets only the device here, and callbackListener gets no
     * arguments.
     */
    protected void onFailure(final PrinterDevices device){
        if (device==null){
            return;
        }
        LogUtils.e(TAG,"onFailure...连接失败："+device);
        UIThreadManager.onUIThread(new Runnable() {
            @Override
            public void run() {
                if (callbackListener!=null) {
                    callbackListener.onFailure(); }
                if (listener!=null) {
                listener.onFailure(device);
                }
            }
        });
    }

    protected void onDisconnect(final PrinterDevices device){
          if (device==null){
            return;
        }
        LogUtils.e(TAG,"onDisconnect...断开连接："+device.toString());
        UIThreadManager.onUIThread(new Runnable() {
            @Override
            public void run() {
                if (callbackListener!=null) {
                    callbackListener.onDisconnect(); }
                if (listener!=null) {
                listener.onDisconnect(device);
                }
            }
        });
    }

    /**
     * Default has no device, so callers must handle null.
     */
    public PrinterDevices getPrinterDevices(){
        return null;
    }

    /**
     * Default sends nothing and reports failure; the Vector overload below behaves the same.
     */
    public boolean writeDataImmediately(final byte[] data) throws IOException {
        return false;
    }

    public boolean writeBitmapToTsc(Bitmap bitmap, int printWidth, boolean cut, boolean dpi200, boolean compression, int cutHeight) throws Exception {
        return false;
    }

    public boolean writePDFToEsc(File file, int printWidth) throws Exception {
        return false;
    }

    public boolean writePDFToTsc(File file, int printWidth, int gap, boolean cut, boolean dpi200, boolean compression, int cutHeight) throws Exception {  return false; }

 /**
     * 标签打印,灰度打印
     * @param file 打印文件
     * @param printWidth 打印宽度
     * @return
     */
    public boolean writePDFToTscGrayscale(File file, int printWidth, int gap, boolean cut, boolean dpi200, boolean compression, int cutHeight) throws Exception {   return false;}

    public boolean writeDataImmediately(Vector<Byte> datas) throws IOException {
        return false;
    }

    /**
     * -1 is the default result for both the status and the power query.
     */
    public int getPrinterStatus(Command cmd) throws IOException {
        return -1;
    }

    public int getPower() throws IOException {
        return -1;
    }

    /**
     * Default model is an empty string rather than null.
     */
    public String getPrinterModel(Command cmd) throws IOException {
        return "";
    }

    /**
     * Key and UUID queries both default to null.
     */
    public byte[] getKey() throws IOException {
        return null;
    }

    public byte[] getUuid() throws IOException {
        return null;
    }

    /**
     * Default holds no command, and setCommand ignores its argument, so getCommand stays null
     * unless overridden.
     */
    public Command getCommand(){
        return null;
    }

    public void setCommand(Command command) {
    }

    /**
     * 设置ble打印时分包大小
     * @param length 分包大小 byte
     */
    public void setBlePack(int length){

    }

    /**
     * 查询连接到此网段内打印机
     * @param callBack
     */
    public void searchUdpPrinter(UdpCommand.ResponseListener<EthernetDeviceResp> callBack){


    }


    /**
     * Default does not take the given device and reports failure.
     */
    public boolean setUdpPrinter(EthernetDeviceResp udpDeviceBean) throws IOException {
        return false;
    }



    /**
     * 发送命令给打印机
     * @param reqCmd 发送的指令
     * @param callBack 返回结果的回调
     * @param maxWaitTime 最大等待时间
     * @throws IOException 异常捕获
     */
    public void sendCommand(UdpCommand reqCmd, UdpCallBack callBack, long maxWaitTime) throws IOException{


    }
}
