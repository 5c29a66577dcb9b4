/*
 * Runs a printer connection over Bluetooth Low Energy GATT. openPort only starts an asynchronous
 * connect; BleGattCallback then discovers services, picks a notify and a write characteristic,
 * enables notifications and asks for a larger MTU. A worker thread then either reports success
 * with the preset command language or probes ESC, CPCL, TSC and ZPL in turn. Writes split data
 * into SINGLE_SIZE packets and retry any packet the stack rejects. Replies arrive in
 * onCharacteristicChanged, which appends them to byteArrayOutputStream under lock and wakes
 * waiters; the query methods clear that buffer, send a request and wait up to 2 seconds.
 */
package com.gprinter.io;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.gprinter.bean.PrinterDevices;
import com.gprinter.utils.Command;
import com.gprinter.utils.GpUtils;
import com.gprinter.utils.HexUtils;
import com.gprinter.utils.LogUtils;
import com.gprinter.utils.PDFUtils;
import com.gprinter.utils.PrinterState;
import com.gprinter.utils.SDKUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

/**
 * Configuration comes from the PrinterDevices given to the constructor, while the GATT handle,
 * both characteristics and SINGLE_SIZE are changed later by callback threads, the probing thread
 * and caller threads.
 */
public class BleBlueToothPort extends PortManager {
    private String TAG = BleBlueToothPort.class.getSimpleName();
    private BluetoothAdapter bluetoothAdapter = null;
    private Context context;
    private String mac;
    private BluetoothDevice mDevice = null;
    private BluetoothGatt bluetoothGatt;
    private String SERVICES_UUID = "49535343-fe7d-4ae5-8fa9-9fafd205e455";
    private String WRITE_UUID = "49535343-8841-43f4-a8d4-ecbe34729bb3";
    /**
     * NOTIFY_UUID2 is matched in onServicesDiscovered, NOTIFY_UUID in getFeasycomCharacteristic;
     * both are compared with the lower-case string form of a characteristic UUID.
     */
    private String NOTIFY_UUID = "49535343-1e4d-4bd9-ba61-23c647249616";
    private String NOTIFY_UUID2 = "49535343-1e4d-4bd9-ba61-23c647249616";
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private BleGattCallback mGattCallback;
    /**
     * Maximum bytes per GATT write. It starts at 20 and is replaced by a positive getBle() in the
     * constructor, by setBlePack, or by onMtuChanged.
     */
    private int SINGLE_SIZE = 20;
    private Command command;
    /**
     * Collects notification bytes for the query methods; it is only touched while holding lock,
     * and each query resets it before sending.
     */
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

    /**
     * Monitor shared by onCharacteristicChanged, which appends and calls notifyAll, and by
     * getPrinterStatus, getPower and getPrinterModel, which wait on it.
     */
    private final Object lock = new Object();
    private int id;
    private PrinterDevices mPrinterDevices = null;

    /**
     * openPort reads context and mac, so a non-null PrinterDevices is needed before connecting; a
     * null argument leaves every field at its default.
     */
    public BleBlueToothPort(PrinterDevices mPrinterDevices) {
        if (mPrinterDevices != null) {
            this.mPrinterDevices = mPrinterDevices;
            this.context = mPrinterDevices.getContext();
            this.id = mPrinterDevices.getId();
            this.mac = mPrinterDevices.getMacAddress();
            this.command = mPrinterDevices.getCommand();
            this.callbackListener = mPrinterDevices.getCallbackListener();
            // Zero or a negative value keeps the 20-byte default packet size.
            if (mPrinterDevices.getBle() > 0)
                SINGLE_SIZE = mPrinterDevices.getBle();
        }
    }

    /**
     * Its methods are invoked by the Android Bluetooth stack on its own threads, not on the thread
     * that called openPort.
     */
    private class BleGattCallback extends BluetoothGattCallback {


        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, final int status, final int newState) {
            // Only a successful status acts on newState. STATE_CONNECTED starts discovery, which
            // continues in onServicesDiscovered; disconnect states do nothing here.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTED:
                        bluetoothGatt.discoverServices();
                        break;
                    case BluetoothProfile.STATE_CONNECTING:
                        onConnecting(mPrinterDevices);
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        break;
                    case BluetoothProfile.STATE_DISCONNECTING:
                        break;
                }
            } else {
                // 8: connection timeout
                if (status == 8) {
                    // Both error branches close the port before telling listeners, so the write
                    // characteristic is already cleared and the GATT released. Status 8 is
                    // reported as a disconnect, any other failure status as a failure.
                    closePort();
                    Log.e(TAG, "Cannot connect device with error status: " + status);
                    onDisconnect(mPrinterDevices);
                } else {
                    closePort();
                    Log.e(TAG, "Cannot connect device with error status: " + status);
                    onFailure(mPrinterDevices);
                }
            }
        }


        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // Every characteristic of every service is scanned and later matches overwrite earlier
            // ones, so the last notify-capable and the last PROPERTY_WRITE characteristic found
            // are the ones kept.
            List<BluetoothGattService> services = bluetoothGatt.getServices();
            for (int j = 0; j < services.size(); j++) {
                BluetoothGattService bluetoothGattService = services.get(j);
                List<BluetoothGattCharacteristic> characteristics = bluetoothGattService.getCharacteristics();
                Iterator<BluetoothGattCharacteristic> it = characteristics.iterator();
                while (it.hasNext()) {
                    BluetoothGattCharacteristic characteristic = it.next();

                    int charaProp = characteristic.getProperties();
                    if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        Log.e(TAG, "发现NOTIFY特征值" + characteristic.getUuid().toString());
                        // Both branches enable notification through the same routine; only a match
                        // on NOTIFY_UUID2 also requests MTU 103 at once, the others get that
                        // request from onDescriptorWrite.
                        if (characteristic.getUuid().toString().equals(NOTIFY_UUID2)) {
                            Log.e(TAG, "设置飞易通NOTIFY特征值" + characteristic.getUuid().toString());

                            notifyCharacteristic = characteristic;

                            boolean b = enableNotification2(true, notifyCharacteristic);

                            Log.e(TAG, "设置通知" + "\t" + b);

                            // requestMtu is only available from API 21, hence the version check.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                bluetoothGatt.requestMtu(103);
                            }
                        } else {
                            Log.e(TAG, "设置其他NOTIFY特征值" + characteristic.getUuid().toString());

                            notifyCharacteristic = characteristic;
                            boolean b = enableNotification(true, notifyCharacteristic);
                            Log.e(TAG, "设置通知" + "\t" + b);
                        }
                    }

                    // Only PROPERTY_WRITE counts here; a characteristic that supports only
                    // write-without-response is picked up later by getFeasycomCharacteristic's
                    // fallback.
                    if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
                        Log.e(TAG, "发现Write特征值" + characteristic.getUuid().toString());
                        if (characteristic.getUuid().toString().equals(WRITE_UUID)) {
                            Log.e(TAG, "设置飞易通Write特征值" + characteristic.getUuid().toString());
                            writeCharacteristic = characteristic;
                        } else {
                            Log.e(TAG, "设置其他Write特征值：" + characteristic);
                            writeCharacteristic = characteristic;
                        }
                    }
                }
            }
            // Success depends only on a notify characteristic being found; if no writable one was
            // found, writeDataImmediately searches the services again before its first send.
            if (notifyCharacteristic != null) {
                Log.e(TAG, "获取writeCharacteristic成功");
                // Probing can wait about 2 seconds for each of four languages, so it runs on its
                // own thread rather than inside the GATT callback.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // With no preset command, listeners are told a check is running and the
                        // languages are probed; an IOException from probing is swallowed, so no
                        // success or failure is reported in that case.
                        if (command == null) {
                            onCheckCommand(mPrinterDevices);
                            try {
                                checkPrinterCommand();
                            } catch (IOException e) {
                            }
                        } else {
                            // A preset command skips probing and reports success straight away.
                            setSuccessListen(command);
                        }
                    }
                }).start();

            } else {
                Log.e(TAG, "获取writeCharacteristic失败");
                onFailure(mPrinterDevices);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            byte[] rec = characteristic.getValue();
            String recStr = new String(rec);
            Log.e(TAG, "读BLE:\n" + recStr);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // GATT_SUCCESS here confirms the packet reached the device; writeDataImmediately does
            // not wait for this callback, it only counts packets the stack accepted.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                byte[] rec = characteristic.getValue();
                Log.e(TAG, "已发送:\t" + HexUtils.byte2HexStr(rec));
            } else {
                Log.e(TAG, "Send data failed!");
            }
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // Appending and notifyAll happen inside lock so they pair with the lock.wait loops of
            // the query methods, which release the monitor while waiting.
            synchronized (lock) {
                byte[] rec = characteristic.getValue();

                Log.e(TAG, "BLE:\n" + new String(rec));
                // onReceive gets every notification, empty ones included; only non-empty ones are
                // buffered and wake waiting threads.
                onReceive(mPrinterDevices, rec);
                if (rec.length > 0) {
                    try {
                        byteArrayOutputStream.write(rec);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    lock.notifyAll();
                }
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            Log.e(TAG, "onDescriptorRead" + String.format("%02X", descriptor.getValue()));
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The descriptor write started by enableNotification2 ends here, and the MTU
                // request follows it; after a NOTIFY_UUID2 match the MTU is therefore requested
                // twice.
                gatt.requestMtu(103);
            }

        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            Log.e(TAG, "mtu" + mtu);
            // Packets use the negotiated MTU minus the 3-byte ATT write header: an MTU of 103 with
            // SINGLE_SIZE 20 gives 100-byte packets. An MTU not larger than the current size
            // leaves it as is.
            if (status == BluetoothGatt.GATT_SUCCESS && mtu > SINGLE_SIZE) {
                SINGLE_SIZE = mtu - 3;
                Log.e(TAG, "设置每包发送大小：" + SINGLE_SIZE);
            }
        }
    }

    /**
     * The language is stored on the port and on the device before onSuccess, so listeners read the
     * final command.
     */
    private void setSuccessListen(final Command cmd) {
        command = cmd;
        if (mPrinterDevices != null)
            mPrinterDevices.setCommand(cmd);
        onSuccess(mPrinterDevices);
    }

    /**
     * Tries ESC, CPCL, TSC, then ZPL and settles on the first whose status query gets a reply
     * (status not -1); each silent attempt costs about 2 seconds. A printer that ignores ESC but
     * answers CPCL is settled after roughly 2 to 4 seconds; if all four stay silent, onFailure is
     * reported.
     */
    private void checkPrinterCommand() throws IOException {
        int status = getPrinterStatus(Command.ESC);
        if (status == -1) {
            status = getPrinterStatus(Command.CPCL);
            if (status == -1) {
                status = getPrinterStatus(Command.TSC);
                if (status == -1) {
                    status = getPrinterStatus(Command.ZPL);
                    if (status != -1) {
                        setSuccessListen(Command.ZPL);
                    } else
                        onFailure(mPrinterDevices);
                } else
                    setSuccessListen(Command.TSC);
            } else
                setSuccessListen(Command.CPCL);
        } else
            setSuccessListen(Command.ESC);
    }

    /**
     * Called per service by the write methods when no write characteristic is set. The notify
     * characteristic is replaced only on a NOTIFY_UUID match, and the first PROPERTY_WRITE
     * characteristic found is kept, so once set, later services do not change it.
     */
    private void getFeasycomCharacteristic(BluetoothGattService gattService) {
        List<BluetoothGattCharacteristic> characteristics = gattService.getCharacteristics();
        Iterator<BluetoothGattCharacteristic> it = characteristics.iterator();
        while (it.hasNext()) {
            BluetoothGattCharacteristic characteristic = it.next();
            int charaProp = characteristic.getProperties();
            if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                Log.e(TAG, "发现NOTIFY特征值" + characteristic.getUuid().toString());
                if (characteristic.getUuid().toString().equals(NOTIFY_UUID)) {
                    notifyCharacteristic = characteristic;
                } else {
                    Log.e(TAG, "getFeasycomCharacteristic: 1");
                    Log.e(TAG, "getFeasycomCharacteristic: 2");
                }
            }

            if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
                Log.e(TAG, "发现Write Without Response特征值" + characteristic.getUuid().toString());
                if (writeCharacteristic == null) {
                    Log.e(TAG, "setCharacteristic: ");
                    writeCharacteristic = characteristic;
                }
            }
        }
        // With no PROPERTY_WRITE characteristic, the last write-without-response characteristic in
        // this service is used, since the loop has no null check.
        if (writeCharacteristic == null) {
            List<BluetoothGattCharacteristic> characteristicList = gattService.getCharacteristics();
            for (BluetoothGattCharacteristic characteristic : characteristicList) {
                Log.e(TAG, "发现Witer特征值" +  characteristic.getUuid().toString());
                int charaProp = characteristic.getProperties();
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                    Log.e(TAG, "setCharacteristic: ");
                    writeCharacteristic = characteristic;
                }
            }
        }
    }

    /**
     * Same as enableNotification2.
     */
    private boolean enableNotification(boolean enable, BluetoothGattCharacteristic characteristic) {
        return enableNotification2(enable, characteristic);
    }

    /**
     * Returns false without writing when the gatt or characteristic is null, local registration
     * fails, or the standard client characteristic configuration descriptor is absent. Otherwise
     * returns whether the descriptor write was started.
     */
    private boolean enableNotification2(boolean enable, BluetoothGattCharacteristic characteristic) {
        if (bluetoothGatt == null || characteristic == null)
            return false;
        if (!bluetoothGatt.setCharacteristicNotification(characteristic, enable))
            return false;
        BluetoothGattDescriptor clientConfig = characteristic
                .getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        if (clientConfig == null)
            return false;
        if (enable) {
            clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
        // A true result means only that the write was queued; it completes in onDescriptorWrite.
        return bluetoothGatt.writeDescriptor(clientConfig);
    }


    @Override
    public boolean openPort() {
        // Listeners hear "connecting" first. Early failures are reported through onFailure and
        // return false; true only means connectGatt returned a handle, and the real outcome
        // arrives later through BleGattCallback.
        onConnecting(mPrinterDevices);
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            onFailure(mPrinterDevices);
            return false;
        }

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            onFailure(mPrinterDevices);
            Log.e(TAG, "The device does not support Bluetooth|BlueTooth no open！");
            return false;
        }

        // getRemoteDevice throws IllegalArgumentException for a malformed MAC address rather than
        // returning.
        mDevice = bluetoothAdapter.getRemoteDevice(mac);
        mPrinterDevices.setBlueName(mDevice.getName());
        if (mDevice == null) {
            onFailure(mPrinterDevices);
            return false;
        }
        mGattCallback = new BleGattCallback();

        // From API 23 the transport is forced to LE, which matters on dual-mode printers;
        // autoConnect false makes a single direct connection attempt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bluetoothGatt = mDevice.connectGatt(context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            bluetoothGatt = mDevice.connectGatt(context, false, mGattCallback);
        }
        return bluetoothGatt != null;
    }

    @Override
    public void setCommand(Command command) {
        this.command = command;
    }

    @Override
    public PrinterDevices getPrinterDevices() {
        return mPrinterDevices;
    }

    @Override
    public Command getCommand() {
        return this.command;
    }

    @Override
    public void setBlePack(int blePack) {
        // Held under lock; the new size applies from the next write, because each write splits its
        // data once at the start.
        synchronized (lock) {
            SINGLE_SIZE = blePack;
        }
    }

    @Override
    public boolean writeDataImmediately(byte[] data) throws IOException {
        // Lazy lookup for when discovery set no write characteristic; it only runs while a GATT
        // handle exists.
        if (writeCharacteristic == null && bluetoothGatt != null) {
            Log.e(TAG, "读写特征值为空,尝试获取特征值");
            List<BluetoothGattService> gattServices = getSupportedGattServices();
            for (int i = 0; i < gattServices.size(); i++) {
                getFeasycomCharacteristic(gattServices.get(i));
            }
        }

        if (writeCharacteristic == null)
            return false;

        int sent = 0;
        // The packets are what SDKUtils.getListByteArray returns for SINGLE_SIZE; sent adds the
        // lengths of accepted packets, so success needs them to add up to data.length.
        List<byte[]> mlist = SDKUtils.getListByteArray(data, SINGLE_SIZE);

        for (int i = 0; i < mlist.size(); i++) {
            if (writeCharacteristic == null) {
                Log.e(TAG, "Interrupt transmission");
                break;
            }
            writeCharacteristic.setValue(mlist.get(i));

            // The stack returns false when it cannot queue the write, for example while an earlier
            // GATT operation is still pending. The retry has no limit: the loop only moves on when
            // a packet is accepted or stops when closePort clears writeCharacteristic.
            boolean result = bluetoothGatt.writeCharacteristic(writeCharacteristic);
            Log.e(TAG, "send result" + result);
            // Checked again because closePort on another thread can clear the characteristic
            // during a transfer; breaking then leaves sent short, so the method returns false.
            if (writeCharacteristic != null) {
                if (result) {
                    sent += mlist.get(i).length;
                } else {
                    // retry the same packet
                    i--;
                    Log.e(TAG, "send error");
                    try {
                        Thread.sleep(15);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                Log.e(TAG, "Interrupt transmission");
                break;
            }
        }
        mlist.clear();
        // True only when every byte was accepted for sending; delivery is confirmed separately in
        // onCharacteristicWrite.
        if (sent == data.length) {
            Log.e(TAG, "send success");
            return true;
        } else
            return false;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public boolean writePDFToEsc(File file, int printWidth) throws Exception {
        // Each rendered page is converted to ESC data and sent in order, then the fixed trailing
        // bytes follow; write results are ignored, and the result is true when the file produced
        // at least one page.
        Bitmap[] bmp = PDFUtils.PDFToBitmap(file, printWidth);
        if (bmp == null)
            return false;

        for (int i = 0; i < bmp.length; i++) {
            byte[] data = PDFUtils.drawEscPDF(bmp[i]);
            writeDataImmediately(data);
        }
        byte[] cmd = new byte[]{0x0A, 0x1D, 0x56, 0x42, 0x00, 0x1B, 0x40};
        writeDataImmediately(cmd);
        return bmp.length > 0;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public boolean writePDFToTsc(File file, int printWidth, int gap, boolean isCut, boolean dpi200, boolean isCompress, int cutHeightOfOne) throws Exception {
        if (file == null)
            throw new Exception("File cannot be empty");
        if (TextUtils.isEmpty(String.valueOf(printWidth)))
            throw new Exception("printWidth cannot be empty");
        if (TextUtils.isEmpty(String.valueOf(gap)))
            throw new Exception("gap cannot be empty");
        if (TextUtils.isEmpty(String.valueOf(cutHeightOfOne)))
            throw new Exception("cutHeight cannot be empty");

        // A null bitmap array returns false before anything is sent.
        Bitmap[] bmps = PDFUtils.PDFToBitmap(file, printWidth);
        if (bmps == null)
            return false;

        // With a positive gap or a cutHeightOfOne of 0, each page prints as one label with the
        // given gap. Otherwise each page is sliced into cutHeightOfOne-pixel strips printed with
        // zero gap: a 1000-pixel page with 400 gives strips of 400, 400 and 200.
        boolean isMulti = gap > 0 | cutHeightOfOne == 0;

        if (isMulti) {
            for (int i = 0; i < bmps.length; i++) {
                // SIZE is pixels divided by dots per mm, 8 when dpi200 is set and 12 otherwise,
                // truncated. A 576-pixel width gives 72 mm or 48 mm.
                String size = "\r\nSIZE " + bmps[i].getWidth() / (dpi200 ? 8 : 12) + " mm," + bmps[i].getHeight() / (dpi200 ? 8 : 12) + " mm\r\n";
                writeDataImmediately(size.getBytes("GB18030"));

                String GAP = "GAP " + gap + " mm,0 mm\r\n";

                // The cutter is turned on only for the last page when isCut is set, and every
                // other label sends SET CUTTER OFF, so the job is cut once at its end.
                if (i == bmps.length - 1 && isCut) {
                    String SET_CUT = "SET CUTTER 1\r\n";
                    writeDataImmediately(SET_CUT.getBytes("GB18030"));
                } else {
                    String SET_CUT = "SET CUTTER OFF\r\n";
                    writeDataImmediately(SET_CUT.getBytes("GB18030"));
                }
                // Each label is sent as SIZE, SET CUTTER, GAP, CLS, bitmap data, then PRINT 1; CLS
                // clears the image buffer before the new bitmap is drawn.
                writeDataImmediately(GAP.getBytes("GB18030"));

                String CLS = "CLS\r\n";
                writeDataImmediately(CLS.getBytes("GB18030"));
                // isCompress selects drawTscPDFLib over drawTscPDF for the bitmap data.
                if (isCompress) {
                    byte[] bmpData = PDFUtils.drawTscPDFLib(bmps[i]);
                    writeDataImmediately(bmpData);
                } else {
                    byte[] bmpData = PDFUtils.drawTscPDF(bmps[i]);
                    writeDataImmediately(bmpData);
                }
                String print = "\r\nPRINT 1\r\n";
                writeDataImmediately(print.getBytes("GB18030"));

                // Returns true after the last page; an empty page array skips the loop and falls
                // through to false.
                if (i == bmps.length - 1) {
                    return true;
                }
            }
        } else {
            for (int l = 0; l < bmps.length; l++) {
                List<Bitmap> bmp = ImageCrop(bmps[l], cutHeightOfOne);
                for (int i = 0; i < bmp.size(); i++) {
                    String size = "\r\nSIZE " + bmp.get(i).getWidth() / (dpi200 ? 8 : 12) + " mm," + bmp.get(i).getHeight() / (dpi200 ? 8 : 12) + " mm\r\n";
                    writeDataImmediately(size.getBytes("GB18030"));

                    String GAP = "GAP 0 mm,0 mm\r\n";

                    // In strip mode the cutter is turned on only for the last strip of the last
                    // page.
                    if (i == bmp.size() - 1 && isCut && l == bmps.length - 1) {
                        String SET_CUT = "SET CUTTER 1\r\n";
                        writeDataImmediately(SET_CUT.getBytes("GB18030"));
                    } else {
                        String SET_CUT = "SET CUTTER OFF\r\n";
                        writeDataImmediately(SET_CUT.getBytes("GB18030"));
                    }
                    writeDataImmediately(GAP.getBytes("GB18030"));

                    String CLS = "CLS\r\n";
                    writeDataImmediately(CLS.getBytes("GB18030"));
                    if (isCompress) {
                        byte[] bmpData = PDFUtils.drawTscPDFLib(bmp.get(i));
                        writeDataImmediately(bmpData);
                    } else {
                        byte[] bmpData = PDFUtils.drawTscPDF(bmp.get(i));
                        writeDataImmediately(bmpData);
                    }
                    String print = "\r\nPRINT 1\r\n";
                    writeDataImmediately(print.getBytes("GB18030"));
                }
                // The method returns after the last page's strips are sent, clearing that strip
                // list first.
                if (l == bmps.length - 1) {
                    bmp.clear();
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean writeBitmapToTsc(Bitmap bitmap, int printWidth, boolean isCut, boolean dpi200, boolean isCompress, int cutHeightOfOne) throws Exception {
        if (bitmap == null)
            throw new Exception("Bitmap cannot be empty");
        if (TextUtils.isEmpty(String.valueOf(printWidth)))
            throw new Exception("printWidth cannot be empty");
        if (TextUtils.isEmpty(String.valueOf(cutHeightOfOne)))
            throw new Exception("cutHeight cannot be empty");

        if (bitmap != null) {
            // Width is rounded up to a multiple of 8 pixels and height scaled to match with
            // integer division: printWidth 570 gives 576, and a 1000x800 bitmap becomes 576x460
            // (800*576/1000 = 460.8, truncated).
            int width = (printWidth + 7) / 8 * 8;
            int height = bitmap.getHeight() * width / bitmap.getWidth();
            Log.d("BMP", "bmp.getWidth() " + bitmap.getWidth());
            Bitmap bmp = GpUtils.resizeImage(bitmap, width, height);

            // A cutHeightOfOne of 0 prints the image whole, as one strip.
            List<Bitmap> bmps = ImageCrop(bmp, cutHeightOfOne == 0 ? bmp.getHeight() : cutHeightOfOne);
            for (int i = 0; i < bmps.size(); i++) {
                String SIZE = "\r\nSIZE " + bmps.get(i).getWidth() / (dpi200 ? 8 : 12) + " mm," + bmps.get(i).getHeight() / (dpi200 ? 8 : 12) + " mm\r\n";
                writeDataImmediately(SIZE.getBytes("GB18030"));
                String GAP = "GAP 0 mm,0 mm\r\n";
                writeDataImmediately(GAP.getBytes("GB18030"));

                // Unlike writePDFToTsc, GAP is sent before SET CUTTER here; the cutter is on only
                // for the last strip when isCut is set.
                if (i == bmps.size() - 1 && isCut) {
                    String SET_CUT = "SET CUTTER 1\r\n";
                    writeDataImmediately(SET_CUT.getBytes("GB18030"));
                } else {
                    String SET_CUT = "SET CUTTER OFF\r\n";
                    writeDataImmediately(SET_CUT.getBytes("GB18030"));
                }

                String CLS = "CLS\r\n";
                writeDataImmediately(CLS.getBytes("GB18030"));

                // Strips are encoded one by one, so each PRINT 1 prints one strip as its own
                // label.
                byte[] bmpData = isCompress ? PDFUtils.drawTscPDFLib(bmps.get(i)) : PDFUtils.drawTscPDF(bmps.get(i));
                writeDataImmediately(bmpData);
                String print = "\r\nPRINT 1\r\n";
                writeDataImmediately(print.getBytes("GB18030"));

                // Returns true as soon as the last strip has been sent.
                if (i == bmps.size() - 1) {
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * @param bmp         bmp
     * @param photoheight cut height
     * @return cuted list
     */
    public static List<Bitmap> ImageCrop(Bitmap bmp, int photoheight) {
        // Full strips of photoheight rows are cut first and any remainder becomes one shorter last
        // strip: height 1000 with photoheight 400 gives strips starting at 0 and 400 of 400 rows,
        // plus 200 rows from 800. photoheight must be positive, since 0 divides by zero.
        List<Bitmap> bitmaps = new ArrayList<>();
        int remainder = bmp.getHeight() % photoheight;

        for (int i = 0; i < bmp.getHeight() - bmp.getHeight() % photoheight; i += photoheight) {
            bitmaps.add(cutBitmap(bmp, i, photoheight));
        }

        if (remainder > 0) {
            bitmaps.add(cutBitmap(bmp, bmp.getHeight() - bmp.getHeight() % photoheight, bmp.getHeight() % photoheight));
        }

        return bitmaps;
    }

    /**
     * Copies full-width rows startY to startY + height - 1; Bitmap.createBitmap throws
     * IllegalArgumentException if that range passes the bottom of the bitmap.
     */
    public static Bitmap cutBitmap(Bitmap bmp, int startY, int height) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        Log.e(String.valueOf(w), String.valueOf(h));
        return Bitmap.createBitmap(bmp, 0, startY, w, height, null, false);
    }

    /**
     * Clears the reply buffer, sends the status query for the given language, waits up to 2
     * seconds, then hands the bytes to PrinterState.resolveData. A null command, or no reply,
     * gives -1, and checkPrinterCommand uses -1 to mean the language did not answer.
     */
    @Override
    public int getPrinterStatus(Command cmd) throws IOException {
        if (cmd == null)
            return -1;

        synchronized (lock) {
            // Reset before sending so a late reply to an earlier query cannot be read as this
            // answer.
            if (byteArrayOutputStream.size() > 0) {
                byteArrayOutputStream.reset();
            }
        }

        switch (cmd) {
            case ESC:
                byte[] esc = new byte[]{0x10, 0x04, 0x02};
                writeDataImmediately(esc);
                break;
            case TSC:
                byte[] tsc = new byte[]{0x1b, '!', '?', 0x0D, 0x0A};
                writeDataImmediately(tsc);
                break;
            case CPCL:
                byte[] cpcl = new byte[]{0x1b, 0x68};
                writeDataImmediately(cpcl);
                break;
            case ZPL:
                byte[] zpl = "~HS".getBytes();
                writeDataImmediately(zpl);
                break;
        }

        long overTime = SystemClock.elapsedRealtime() + 2000;

        byte[] datas = new byte[1];
        int length = 0;
        // Without a write characteristic nothing was sent, so this branch just sleeps out the 2
        // seconds in 100 ms steps and the method returns -1.
        if (writeCharacteristic == null) {
            do {
                if (length > 0) {
                    break;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            } while (overTime > SystemClock.elapsedRealtime());
        } else {
            synchronized (lock) {
                // For ZPL the whole 2 seconds is waited, gathering every notification of a reply
                // that may arrive in pieces; other languages stop at the first non-empty data or
                // at the deadline.
                if (cmd == Command.ZPL) {
                    while (overTime > SystemClock.elapsedRealtime()) {
                        try {
                            lock.wait(1000);
                        } catch (InterruptedException e) {
                        }
                    }
                } else {
                    while (byteArrayOutputStream.size() == 0 && overTime > SystemClock.elapsedRealtime()) {
                        try {
                            lock.wait(500);
                        } catch (InterruptedException e) {
                        }
                    }
                }

                if (byteArrayOutputStream != null && byteArrayOutputStream.size() > 0) {
                    length = byteArrayOutputStream.size();
                    datas = byteArrayOutputStream.toByteArray();
                }
            }
        }

        if (length > 0) {
            return PrinterState.resolveData(datas, cmd);
        }
        return -1;
    }


    @Override
    public int getPower() throws IOException {
        synchronized (lock) {
            if (byteArrayOutputStream.size() > 0) {
                byteArrayOutputStream.reset();
            }
        }

        byte[] pow = new byte[]{0x1F, 0x1B, 0x1F, (byte) 0xA8, 0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x77};
        writeDataImmediately(pow);

        long overTime = SystemClock.elapsedRealtime() + 2000;

        byte[] datas = new byte[1];
        int length = 0;
        if (writeCharacteristic == null) {
            do {
                if (length > 0) {
                    break;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            } while (overTime > SystemClock.elapsedRealtime());
        } else {
            synchronized (lock) {
                // Stops waiting at the first buffered notification, so a reply split across
                // notifications is read only up to what had arrived by then.
                while (byteArrayOutputStream.size() == 0 && overTime > SystemClock.elapsedRealtime()) {
                    try {
                        lock.wait(500);
                    } catch (InterruptedException e) {
                    }
                }
                if (byteArrayOutputStream != null && byteArrayOutputStream.size() > 0) {
                    length = byteArrayOutputStream.size();
                    datas = byteArrayOutputStream.toByteArray();
                }
            }
            LogUtils.e("length" + length);
        }
        if (length > 0) {
            if (datas[0] == 0x31) {
                return 1;
            } else if (datas[0] == 0x32) {
                return 2;
            } else if (datas[0] == 0x33) {
                return 3;
            } else if (datas[0] == 0x34) {
                return 4;
            } else if (datas[0] == 0x35) {
                return 5;
            }

        }
        return -1;
    }

    /**
     * This waits the full 2 seconds whatever the reply time, collecting every notification.
     * Returns "" for a null cmd, and sends nothing for commands other than ESC, TSC and CPCL. With
     * no reply it returns null.
     */
    @Override
    public String getPrinterModel(Command cmd) throws IOException {
        if (cmd == null)
            return "";

        synchronized (lock) {
            if (byteArrayOutputStream.size() > 0) {
                byteArrayOutputStream.reset();
            }
        }

        switch (cmd) {
            case ESC:
                byte[] esc = new byte[]{0x1D, 0x49, 0x43};
                writeDataImmediately(esc);
                break;
            case TSC:
                byte[] tsc = new byte[]{0x7e, '!', 'T', 0x0D, 0x0A};
                writeDataImmediately(tsc);
                break;
            case CPCL:
                byte[] cpcl = new byte[]{0x1b, 0x76};
                writeDataImmediately(cpcl);
                break;
        }

        long overTime = SystemClock.elapsedRealtime() + 2000;

        byte[] datas = new byte[32];
        int length = 0;
        if (writeCharacteristic == null) {
            do {
                if (length > 0) {
                    break;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            } while (overTime > SystemClock.elapsedRealtime());
        } else {
            synchronized (lock) {
                while (overTime > SystemClock.elapsedRealtime()) {
                    try {
                        lock.wait(500);
                    } catch (InterruptedException e) {
                    }
                }
                if (byteArrayOutputStream != null && byteArrayOutputStream.size() > 0) {
                    length = byteArrayOutputStream.size();
                    datas = byteArrayOutputStream.toByteArray();
                }
            }
            LogUtils.e("length" + length);
        }
        if (length > 0) {
            // All collected bytes are decoded with the platform default charset.
            return new String(datas);
        }
        return null;
    }

    /**
     * Converts the Vector and sends it like the byte-array overload, but sleeps 30 ms before a
     * retry, checks for an interrupted transfer only after each attempt, and empties the caller's
     * Vector afterwards, whatever the outcome.
     */
    @Override
    public boolean writeDataImmediately(Vector<Byte> datas) throws IOException {
        if (writeCharacteristic == null && bluetoothGatt != null) {
            Log.e(TAG, "读写特征值为空,尝试获取特征值");
            List<BluetoothGattService> gattServices = getSupportedGattServices();
            for (int i = 0; i < gattServices.size(); i++) {
                getFeasycomCharacteristic(gattServices.get(i));
            }
        }

        if (writeCharacteristic == null)
            return false;

        int sent = 0;

        byte[] data = SDKUtils.convertVectorByteToBytes(datas);
        List<byte[]> mlist = SDKUtils.getListByteArray(data, SINGLE_SIZE);

        for (int i = 0; i < mlist.size(); i++) {
            writeCharacteristic.setValue(mlist.get(i));

            boolean result = bluetoothGatt.writeCharacteristic(writeCharacteristic);
            Log.e(TAG, "send result" + result);
            if (result) {
                sent += mlist.get(i).length;
            } else {
                // retry the same packet
                i--;
                Log.e(TAG, "send error");
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (writeCharacteristic == null) {
                Log.e(TAG, "Interrupt transmission");
                break;
            }
        }
        datas.clear();
        mlist.clear();
        if (sent == data.length) {
            Log.e(TAG, "send success");
            return true;
        } else
            return false;
    }

    /**
     * Returns null when no GATT handle exists; the write methods call it only while bluetoothGatt
     * is set.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if (bluetoothGatt == null) return null;

        return bluetoothGatt.getServices();
    }

    @Override
    public int readData(byte[] buffer) throws IOException {
        return super.readData(buffer);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public synchronized boolean closePort() {
        Log.e(TAG, "closePort BLE_BLUETooth");
        writeCharacteristic = null;
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
        }
        return true;
    }
}
