// Stand-in for FastBle (com.clj.fastble), which no registry serves: BLE scan, connect, MTU and write over
// Android's Bluetooth API, with every callback on the main thread.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleManager {
    private static final BleManager INSTANCE = new BleManager();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Connection> connections = new HashMap<>();
    private Application context;
    private boolean logEnabled;
    private int reConnectCount;
    private long reConnectInterval;
    private int operateTimeout = 5000;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    private ScanCallback scanner;
    private BleScanCallback scanCallback;
    private List<BleDevice> scanResults;
    private final Runnable scanTimeout = this::cancelScan;

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application app) {
        context = app;
    }

    public BleManager enableLog(boolean enable) {
        logEnabled = enable;
        return this;
    }

    /**
     * A failed connection is tried again count times, interval ms apart
     */
    public BleManager setReConnectCount(int count, long interval) {
        reConnectCount = count;
        reConnectInterval = interval;
        return this;
    }

    public BleManager setOperateTimeout(int timeout) {
        operateTimeout = timeout;
        return this;
    }

    public boolean isBlueEnable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    public void scan(BleScanCallback callback) {
        BluetoothLeScanner leScanner = isBlueEnable() ? BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner() : null;
        if (leScanner == null || scanner != null) {
            callback.onScanStarted(false);
            return;
        }
        scanCallback = callback;
        scanResults = new ArrayList<>();
        scanner = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BleDevice device = new BleDevice(result.getDevice());
                // Of the scan rule only the MAC is applied here, while FastBle also filters by the
                // rule's device names and service UUIDs.
                String mac = scanRule.getDeviceMac();
                if (scanner != this || !TextUtils.isEmpty(mac) && !mac.equalsIgnoreCase(device.getMac())) {
                    return;
                }
                for (BleDevice found : scanResults) {
                    if (found.getMac().equals(device.getMac())) {
                        return;
                    }
                }
                log("found " + device.getMac());
                scanResults.add(device);
                scanCallback.onScanning(device);
            }
        };
        leScanner.startScan(scanner);
        callback.onScanStarted(true);
        handler.postDelayed(scanTimeout, scanRule.getScanTimeOut());
    }

    /**
     * Stops the scan under way, which then finishes with the devices found so far
     */
    public void cancelScan() {
        if (scanner == null) {
            return;
        }
        handler.removeCallbacks(scanTimeout);
        BluetoothLeScanner leScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (leScanner != null) {
            leScanner.stopScan(scanner);
        }
        scanner = null;
        scanCallback.onScanFinished(scanResults);
    }

    /**
     * FastBle fails the connect through onConnectFail when Bluetooth is off or the connection
     * outlasts its connect timeout; this stub checks neither.
     */
    public BluetoothGatt connect(BleDevice device, BleGattCallback callback) {
        return connect(device, callback, reConnectCount);
    }

    private BluetoothGatt connect(final BleDevice device, final BleGattCallback callback, final int retries) {
        log("connect " + device.getMac());
        callback.onStartConnect();
        final Connection connection = new Connection(device, callback);
        connection.gatt = device.getDevice().connectGatt(context, scanRule.isAutoConnect(), new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                handler.post(() -> {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        gatt.discoverServices();
                        return;
                    }
                    gatt.close();
                    if (connections.remove(device.getMac()) == connection) {
                        callback.onDisConnected(false, device, gatt, status);
                    } else if (retries > 0) {
                        handler.postDelayed(() -> connect(device, callback, retries - 1), reConnectInterval);
                    } else {
                        callback.onConnectFail(device, new BleException(BleException.ERROR_CODE_GATT, "Gatt Exception Occurred! status " + status));
                    }
                });
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                handler.post(() -> {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        connections.put(device.getMac(), connection);
                        callback.onConnectSuccess(device, gatt, status);
                    } else {
                        gatt.disconnect();
                    }
                });
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                handler.post(() -> {
                    BleMtuChangedCallback mtuCallback = connection.mtuCallback;
                    connection.mtuCallback = null;
                    if (mtuCallback == null) {
                        return;
                    }
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        mtuCallback.onMtuChanged(mtu);
                    } else {
                        mtuCallback.onSetMTUFailure(new BleException(BleException.ERROR_CODE_GATT, "Gatt Exception Occurred! status " + status));
                    }
                });
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                handler.post(() -> {
                    BleWriteCallback writeCallback = connection.writeCallback;
                    connection.writeCallback = null;
                    if (writeCallback == null) {
                        return;
                    }
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        writeCallback.onWriteSuccess(1, 1, characteristic.getValue());
                    } else {
                        writeCallback.onWriteFailure(new BleException(BleException.ERROR_CODE_GATT, "Gatt Exception Occurred! status " + status));
                    }
                });
            }
        });
        return connection.gatt;
    }

    /**
     * Asks a connected device for a new MTU; no answer within the operate timeout is a failure
     */
    public void setMtu(BleDevice device, int mtu, final BleMtuChangedCallback callback) {
        final Connection connection = connections.get(device.getMac());
        if (connection == null || !connection.gatt.requestMtu(mtu)) {
            callback.onSetMTUFailure(new BleException(BleException.ERROR_CODE_OTHER, "gatt requestMtu fail"));
            return;
        }
        connection.mtuCallback = callback;
        handler.postDelayed(() -> {
            if (connection.mtuCallback == callback) {
                connection.mtuCallback = null;
                callback.onSetMTUFailure(new BleException(BleException.ERROR_CODE_TIMEOUT, "Timeout Exception Occurred!"));
            }
        }, operateTimeout);
    }

    /**
     * Writes data to a characteristic of a connected device, in one packet (the app asks for no split, and this
     * stand-in splits none); no answer within the operate timeout is a failure
     */
    public void write(BleDevice device, String uuidService, String uuidWrite, byte[] data, boolean split, final BleWriteCallback callback) {
        final Connection connection = connections.get(device.getMac());
        BluetoothGattService service = connection == null ? null : connection.gatt.getService(UUID.fromString(uuidService));
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(UUID.fromString(uuidWrite));
        if (characteristic == null) {
            callback.onWriteFailure(new BleException(BleException.ERROR_CODE_OTHER, "this characteristic not support write!"));
            return;
        }
        connection.writeCallback = callback;
        characteristic.setValue(data);
        if (!connection.gatt.writeCharacteristic(characteristic)) {
            connection.writeCallback = null;
            callback.onWriteFailure(new BleException(BleException.ERROR_CODE_OTHER, "gatt writeCharacteristic fail"));
            return;
        }
        handler.postDelayed(() -> {
            if (connection.writeCallback == callback) {
                connection.writeCallback = null;
                callback.onWriteFailure(new BleException(BleException.ERROR_CODE_TIMEOUT, "Timeout Exception Occurred!"));
            }
        }, operateTimeout);
    }

    public void disconnectAllDevice() {
        for (Connection connection : new ArrayList<>(connections.values())) {
            connections.remove(connection.device.getMac());
            connection.gatt.disconnect();
            connection.gatt.close();
            connection.callback.onDisConnected(true, connection.device, connection.gatt, 0);
        }
    }

    private void log(String message) {
        if (logEnabled) {
            Log.i("FastBle", message);
        }
    }

    private static class Connection {
        final BleDevice device;
        final BleGattCallback callback;
        BluetoothGatt gatt;
        BleMtuChangedCallback mtuCallback;
        BleWriteCallback writeCallback;

        Connection(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }
    }
}
