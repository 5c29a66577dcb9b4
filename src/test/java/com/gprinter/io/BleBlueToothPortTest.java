package com.gprinter.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.gprinter.bean.PrinterDevices;
import com.gprinter.stubs.RealTimeClock;
import com.gprinter.utils.Command;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The BLE printer is played here: a service with a notify and a write characteristic, whose
 * callback records every packet written and answers the queries it knows with a notification.
 */
@RunWith(RobolectricTestRunner.class)
public class BleBlueToothPortTest {
    static final UUID NOTIFY = UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616");
    static final UUID WRITE = UUID.fromString("49535343-8841-43f4-a8d4-ecbe34729bb3");
    static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final String ESC_STATUS = "\u0010\u0004\u0002", CPCL_STATUS = "\u001bh", TSC_STATUS = "\u001b!?\r\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    final Events events = new Events();
    final Map<String, byte[]> answers = new HashMap<>();
    final List<byte[]> packets = new CopyOnWriteArrayList<>();
    final RealTimeClock clock = RealTimeClock.begin();
    BluetoothGattCharacteristic notify;
    BluetoothGattCharacteristic write;
    BluetoothGattService service;
    BleBlueToothPort port;
    int opens;
    BluetoothGatt gatt;
    BluetoothGattCallback portCallback;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        service = new BluetoothGattService(UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        write = new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(notify);
        service.addCharacteristic(write);
    }

    @After
    public void tearDown() throws Exception {
        if (port != null) port.closePort();
        clock.finish();
    }

    /** The printer notifies these bytes, as it does on its own. */
    void printerSends(byte[] data) {
        notify.setValue(data);
        portCallback.onCharacteristicChanged(gatt, notify);
    }

    /** Opens the port and, when it starts a GATT connection, lets the printer connect it. */
    boolean open(Command preset, int connectStatus) throws Exception {
        PrinterDevices devices = new PrinterDevices();
        devices.setContext(RuntimeEnvironment.getApplication());
        // A new device each time, so that the shadow's connection change reaches this port alone.
        String mac = String.format("00:11:22:33:AA:%02X", opens++);
        devices.setMacAddress(mac);
        devices.setCommand(preset);
        port = new BleBlueToothPort(devices);
        boolean opened = port.openPort(events);
        shadowOf(Looper.getMainLooper()).idle();
        if (opened) {
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
            List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
            gatt = gatts.get(gatts.size() - 1);
            ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
            shadowGatt.addDiscoverableService(service);
            shadowGatt.allowCharacteristicNotification(notify);
            portCallback = shadowGatt.getGattCallback();
            shadowGatt.setGattCallback(new BluetoothGattCallback() {
                public void onConnectionStateChange(BluetoothGatt g, int status, int newState) { portCallback.onConnectionStateChange(g, status, newState); }
                public void onServicesDiscovered(BluetoothGatt g, int status) { portCallback.onServicesDiscovered(g, status); }
                public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { portCallback.onDescriptorWrite(g, d, status); }
                public void onMtuChanged(BluetoothGatt g, int mtu, int status) { portCallback.onMtuChanged(g, mtu, status); }

                public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                    packets.add(c.getValue());
                    byte[] reply = answers.get(new String(c.getValue(), StandardCharsets.ISO_8859_1));
                    if (reply != null) printerSends(reply);
                }
            });
            shadowOf(device).simulateGattConnectionChange(connectStatus, BluetoothProfile.STATE_CONNECTED);
        }
        return opened;
    }

    String joinedPackets() {
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (byte[] packet : packets) joined.write(packet, 0, packet.length);
        return new String(joined.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void connectEnablesNotificationsAndProbesTheSet() throws Exception {
        answers.put(CPCL_STATUS, new byte[]{0x00});
        assertTrue(open(null, BluetoothGatt.GATT_SUCCESS));
        events.await("success CPCL");
        assertEquals(Arrays.asList("connecting", "check", "receive 00", "success CPCL"), events.list);
        assertEquals(Command.CPCL, port.getCommand());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, notify.getDescriptor(CONFIG).getValue());
        assertEquals(ESC_STATUS + CPCL_STATUS, joinedPackets());

        events.list.clear();
        packets.clear();
        assertTrue(open(Command.TSC, BluetoothGatt.GATT_SUCCESS));
        events.await("success TSC");
        assertEquals(Arrays.asList("connecting", "success TSC"), events.list);
        assertTrue(packets.isEmpty());

        // The same port opens again after closePort.
        port.closePort();
        events.list.clear();
        assertTrue(port.openPort(events));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("connecting"), events.list);

        // A notify characteristic of another UUID is enabled through the same descriptor.
        service.getCharacteristics().remove(notify);
        notify = new BluetoothGattCharacteristic(UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        events.list.clear();
        assertTrue(open(Command.TSC, BluetoothGatt.GATT_SUCCESS));
        events.await("success TSC");
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, notify.getDescriptor(CONFIG).getValue());
    }

    @Test
    public void connectFailures() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertFalse(open(null, BluetoothGatt.GATT_SUCCESS));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertFalse(open(null, BluetoothGatt.GATT_SUCCESS));
        assertEquals(Arrays.asList("connecting", "failure", "connecting", "failure"), events.list);
        setUp();

        events.list.clear();
        assertTrue(open(null, 8));
        events.await("disconnect");
        assertTrue(shadowOf(gatt).isClosed());
        assertTrue(open(null, 133));
        events.await("failure");

        events.list.clear();
        service.getCharacteristics().remove(notify);
        assertTrue(open(null, BluetoothGatt.GATT_SUCCESS));
        events.await("failure");
        assertFalse(events.list.contains("check"));
    }

    @Test
    public void bytesGoOutInPacketsOfTheSetSize() throws Exception {
        open(Command.ESC, BluetoothGatt.GATT_SUCCESS);
        events.await("success ESC");
        port.setBlePack(8);
        byte[] data = new byte[20];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        assertTrue(port.writeDataImmediately(data));
        assertEquals(Arrays.asList(8, 8, 4), sizes());
        assertEquals(new String(data, StandardCharsets.ISO_8859_1), joinedPackets());

        packets.clear();
        portCallback.onMtuChanged(gatt, 50, BluetoothGatt.GATT_SUCCESS);
        assertTrue(port.writeDataImmediately(new byte[60]));
        assertEquals(Arrays.asList(47, 13), sizes());
    }

    List<Integer> sizes() {
        List<Integer> sizes = new ArrayList<>();
        for (byte[] packet : packets) sizes.add(packet.length);
        return sizes;
    }

    @Test
    public void queriesAreAnsweredByNotifications() throws Exception {
        answers.put(TSC_STATUS, new byte[]{0x00});
        answers.put("\u001f\u001b\u001f\u00a8\u0010\u0011\u0012\u0013\u0014\u0015\u0077", new byte[]{'3'});
        answers.put("~!T\r\n", "BLE TSC".getBytes(StandardCharsets.US_ASCII));
        open(Command.TSC, BluetoothGatt.GATT_SUCCESS);
        events.await("success TSC");
        assertEquals(0, port.getPrinterStatus(Command.TSC));
        assertEquals(3, port.getPower());
        assertEquals("BLE TSC", port.getPrinterModel(Command.TSC));
        // No model query is sent for ZPL, and no reply gives no model.
        assertNull(port.getPrinterModel(Command.ZPL));
    }

    @Test
    public void notificationsReachOnReceiveAndClosePortStopsATransfer() throws Exception {
        open(Command.ESC, BluetoothGatt.GATT_SUCCESS);
        events.await("success ESC");
        printerSends(new byte[]{0x41, 0x42});
        events.await("receive 41 42");

        // The printer refuses every write, so the port retries until closePort stops it.
        shadowOf(gatt).setWriteCharacteristicResult(1);
        final boolean[] result = {true};
        Thread transfer = new Thread(new Runnable() {
            public void run() {
                try {
                    result[0] = port.writeDataImmediately(new byte[500]);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        transfer.start();
        Thread.sleep(100);
        assertTrue(port.closePort());
        transfer.join(2000);
        assertFalse(transfer.isAlive());
        assertFalse(result[0]);
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void bitmapIsPrintedInStripsCutAtTheEnd() throws Exception {
        open(Command.TSC, BluetoothGatt.GATT_SUCCESS);
        events.await("success TSC");
        Bitmap bitmap = Bitmap.createBitmap(20, 15, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        assertTrue(port.writeBitmapToTsc(bitmap, 40, true, true, true, 16));
        String joined = joinedPackets();
        assertTrue(joined.startsWith("\r\nSIZE 5 mm,2 mm\r\nGAP 0 mm,0 mm\r\nSET CUTTER OFF\r\nCLS\r\nBITMAP 0,0,5,16,3,"));
        assertTrue(joined.contains("\r\nPRINT 1\r\n\r\nSIZE 5 mm,1 mm\r\nGAP 0 mm,0 mm\r\nSET CUTTER 1\r\nCLS\r\nBITMAP 0,0,5,14,3,"));
        assertTrue(joined.endsWith("\r\nPRINT 1\r\n"));

        // A cut height of 0 prints the whole image as one label.
        packets.clear();
        assertTrue(port.writeBitmapToTsc(bitmap, 40, true, true, true, 0));
        assertTrue(joinedPackets().startsWith("\r\nSIZE 5 mm,3 mm\r\nGAP 0 mm,0 mm\r\nSET CUTTER 1\r\nCLS\r\nBITMAP 0,0,5,30,3,"));
    }

    @Test
    public void pdfPagesArriveAsEscImagesInPackets() throws Exception {
        open(Command.ESC, BluetoothGatt.GATT_SUCCESS);
        events.await("success ESC");
        assertTrue(port.writePDFToEsc(TestPdf.write(folder.newFile()), 80));
        assertEquals(new String(TestPdf.escImages(), StandardCharsets.ISO_8859_1), joinedPackets());
        assertEquals(100, packets.get(0).length);
    }

    @Test
    public void pdfPagesAreCutIntoStripsWithTheCutterOnTheLast() throws Exception {
        open(Command.TSC, BluetoothGatt.GATT_SUCCESS);
        events.await("success TSC");
        assertTrue(port.writePDFToTsc(TestPdf.write(folder.newFile()), 80, 0, true, true, false, 16));
        String[] labels = joinedPackets().split("\r\nPRINT 1\r\n", -1);
        assertEquals(7, labels.length);
        for (int i = 0; i < 6; i++) {
            String head = "\r\nSIZE 10 mm," + (i % 3 == 2 ? 1 : 2) + " mm\r\nSET CUTTER " + (i == 5 ? "1" : "OFF")
                    + "\r\nGAP 0 mm,0 mm\r\nCLS\r\nBITMAP 0,0,10," + (i % 3 == 2 ? 8 : 16) + ",0,";
            assertTrue(labels[i], labels[i].startsWith(head));
        }
    }
}
