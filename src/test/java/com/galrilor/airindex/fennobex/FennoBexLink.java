package com.galrilor.airindex.fennobex;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import fennobex.StandInFennoBex;

/**
 * Puts a stand-in purifier in Bluetooth range of the app through Robolectric's Bluetooth shadows:
 * it answers the LE scans that run, takes GATT connections (its service, with the write and notify
 * characteristics the app looks up), gets every write, and its replies arrive as notifications.
 */
public class FennoBexLink {
    private static final UUID SERVICE = UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455");
    private static final UUID NOTIFY = UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616");
    private static final UUID WRITE = UUID.fromString("49535343-8841-43f4-a8d4-ecbe34729bb3");
    private static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final StandInFennoBex device;
    private final BluetoothDevice bluetoothDevice;
    private final Handler air = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    /** How many GATT connections the app has opened to the device. */
    int connections;
    /** The device hears nothing (it is busy or out of reach for a while). */
    volatile boolean muted;
    /** Each reply arrives in notifications of at most this many bytes, as a small MTU splits it. */
    int chunk = Integer.MAX_VALUE;

    public FennoBexLink(StandInFennoBex device) {
        this.device = device;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        bluetoothDevice = ShadowBluetoothDevice.newInstance(device.getAddress());
        ShadowBluetoothDevice shadow = shadowOf(bluetoothDevice);
        shadow.setName(device.getName());
        shadow.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadow.setGattConnectionInterceptor(this::connected);
    }

    /** Answers each LE scan that runs until none is left (a match ends its scan), as the device advertises. */
    public void advertise() {
        shadowOf(Looper.getMainLooper()).idle();
        for (int round = 0; round < 10; round++) {
            ArrayList<BluetoothAdapter.LeScanCallback> scans =
                    new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks());
            if (scans.isEmpty()) return;
            for (BluetoothAdapter.LeScanCallback scan : scans) scan.onLeScan(bluetoothDevice, -50, new byte[0]);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The purifier goes out of range. */
    void drop() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    private void connected(BluetoothGatt gatt) {
        this.gatt = gatt;
        connections++;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadow.addDiscoverableService(service);
        shadow.setGattCallback(new Relay(shadow.getGattCallback(), notify));
        shadow.notifyConnection(device.getAddress());
    }

    /**
     * Hands the app's GATT callbacks on, later as a phone's Bluetooth stack does, and each write
     * to the device, whose replies come back as notifications.
     */
    private class Relay extends BluetoothGattCallback {
        private final BluetoothGattCallback app;
        private final BluetoothGattCharacteristic notify;

        Relay(BluetoothGattCallback app, BluetoothGattCharacteristic notify) {
            this.app = app;
            this.notify = notify;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            air.post(() -> app.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            air.post(() -> app.onMtuChanged(gatt, mtu, status));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            air.post(() -> app.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            air.post(() -> app.onDescriptorWrite(gatt, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic written, int status) {
            if (muted) return;
            for (byte[] reply : device.receive(written.getValue())) {
                for (int from = 0; from < reply.length; from += chunk) {
                    byte[] part = Arrays.copyOfRange(reply, from, Math.min(reply.length, from + chunk));
                    air.post(() -> {
                        notify.setValue(part);
                        app.onCharacteristicChanged(gatt, notify);
                    });
                }
            }
        }
    }
}
