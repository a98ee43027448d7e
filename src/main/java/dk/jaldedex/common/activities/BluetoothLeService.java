/*
 * Turns Bluetooth LE GATT events into broadcast intents. The gattCallback reacts to connection
 * changes, service discovery, characteristic reads and notifications. It hands each event to one
 * of two static helpers, which build an intent and send it through the service. A connection
 * starts service discovery, and success is broadcast separately, so listeners see connected before
 * services discovered. Heart rate measurements are decoded to a number, other characteristics are
 * sent as text plus a hex dump, and binding returns one shared LocalBinder.
 */
package dk.jaldedex.common.activities;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import dk.jaldedex.common.data.App;

import java.util.Date;
import java.util.UUID;

/**
 * Manage bluetooth service and state
 *
 */
public class BluetoothLeService extends Service{

    /**
     * Compared against each characteristic's UUID in broadcastCharacteristic to pick heart rate
     * decoding.
     */
    public static final UUID HEART_RATE_MEASUREMENT;

    static {
        // Only the heart rate measurement UUID is kept, the others are parsed and discarded
        UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
        UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
        HEART_RATE_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    }

    /**
     * Handle Bluetooth Gatt callbacks and broadcast new data
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Other states, such as connecting or disconnecting, match neither branch and are
            // ignored.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastAction(BluetoothLeService.this, "dk.jaldedex.bluetooth.le.ACTION_GATT_CONNECTED");
                Log.d("DEBUG", "Connected to GATT server.");

                // Look for the heart rate service once connected
                gatt.discoverServices();
            }

            else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.d("DEBUG", "Disconnected from GATT server.");
                broadcastAction(BluetoothLeService.this, "dk.jaldedex.bluetooth.le.ACTION_GATT_DISCONNECTED");
            }
        }

        @Override
        public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery is only logged; nothing is broadcast and discovery is not retried
            // here.
            if (status == BluetoothGatt.GATT_SUCCESS) {

                broadcastAction(BluetoothLeService.this, "dk.jaldedex.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");

            } else {
                Log.d("DEBUG", "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public final void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            // Failed reads are dropped without a broadcast.
            if (status == BluetoothGatt.GATT_SUCCESS) {

                /**
                 * Broadcast received data
                 */
                broadcastCharacteristic(BluetoothLeService.this, characteristic);
            }
        }

        @Override
        public final void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // Notifications carry no status, so every change is broadcast.
            broadcastCharacteristic(BluetoothLeService.this, characteristic);
        }
    };

    /**
     * Builds an intent whose action is the given string and sends it from the passed service.
     */
    public static void broadcastAction(final BluetoothLeService service, final String action) {

        final Intent intent = new Intent(action);

        if (action.equals("dk.jaldedex.bluetooth.le.ACTION_GATT_CONNECTED")) {
            // The String cast picks the String overload, so the address extra exists but holds
            // null.
            intent.putExtra("dk.jaldedex.bluetooth.le.EXTRA_DEVICE_ADDRESS", (String) null);
        }

        service.sendBroadcast(intent);
    }

    /**
     * Always broadcasts ACTION_DATA_AVAILABLE; which extra it carries depends on the
     * characteristic's UUID.
     */
    public static void broadcastCharacteristic(final BluetoothLeService service, final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent("dk.jaldedex.bluetooth.le.ACTION_DATA_AVAILABLE");

        // Received heart rate measurement
        if (HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {
            int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            int format = -1;
            // Bit 0 of the measurement's flags byte selects a 16-bit value, otherwise 8-bit; either
            // is read from offset 1, after the flags byte.
            if ((flag & 0x01) != 0) {
                format = BluetoothGattCharacteristic.FORMAT_UINT16;
            } else {
                format = BluetoothGattCharacteristic.FORMAT_UINT8;
            }
            // Example: flags 0x00 then 0x48 reads uint8 72; flags 0x01 then 0x2C 0x01 reads
            // little-endian uint16 300.
            final int heartRate = characteristic.getIntValue(format, 1);
            Log.d("DEBUG", String.format("Received heart rate: %d", heartRate));
            // Sent as a decimal string, not an int extra.
            intent.putExtra("dk.jaldedex.bluetooth.le.EXTRA_HEART_RATE", String.valueOf(heartRate));
            final App app = App.getInstance();
            new Date();
        }

        else {

            // For all other profiles, writes the data as text and formatted in HEX.
            final byte[] data = characteristic.getValue();
            // Null or empty values add no extra, yet the intent is still broadcast below.
            if (data != null && data.length > 0) {
                final StringBuilder stringBuilder = new StringBuilder(data.length);
                for(byte byteChar : data)
                    stringBuilder.append(String.format("%02X ", byteChar));
                // Example: bytes 0x41 0x42 give the text AB, a newline, then "41 42 " with a
                // trailing space; %02X prints a negative byte as unsigned, so -1 gives FF.
                intent.putExtra("dk.jaldedex.bluetooth.le.EXTRA_DATA", new String(data) + "\n" +  stringBuilder.toString());
            }
        }
        service.sendBroadcast(intent);
    }

    /**
     * One binder instance, created with the service, is returned to every client.
     */
    public final LocalBinder localBinder = new LocalBinder();

    /**
     * Binder class with dedicated functions
     */
    public final class LocalBinder extends android.os.Binder {

    }

    @Override
    public final IBinder onBind(Intent intent) {
        Log.d("DEBUG", "onBind");
        return localBinder;
    }

    @Override
    public final boolean onUnbind(final Intent intent) {
        Log.d("DEBUG", "onUnBind");
        // Service's default returns false, so onRebind is not requested for later binds.
        return super.onUnbind(intent);
    }
}
