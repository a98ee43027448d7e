/*
 * Feeds raw heart-rate measurement bytes through the service's static broadcast path and reads
 * back the rate string it broadcasts, in both the 8-bit and the 16-bit format.
 */
package dk.jaldedex.common.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The heart-rate service once a host binds it: a measurement is broadcast with the rate its flags byte describes. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceTest {

    /**
     * Each call sends one broadcast and reads the newest entry of the application's broadcast
     * list, so consecutive calls in one test each see their own result.
     */
    private static String broadcastRate(BluetoothLeService service, byte... value) {
        BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(BluetoothLeService.HEART_RATE_MEASUREMENT,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // The flags byte comes first. Bytes past the rate, such as the trailing 0x55 in the 8-bit
        // case, are not part of it.
        measurement.setValue(value);
        BluetoothLeService.broadcastCharacteristic(service, measurement);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("dk.jaldedex.bluetooth.le.ACTION_DATA_AVAILABLE", last.getAction());
        return last.getStringExtra("dk.jaldedex.bluetooth.le.EXTRA_HEART_RATE");
    }

    @Test
    public void heartRateIn8And16BitFormat() {
        // create() runs the service's onCreate without any Bluetooth device; the service object is
        // then called directly.
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        // Binding must hand back a LocalBinder.
        assertTrue(service.onBind(new Intent(RuntimeEnvironment.getApplication(), BluetoothLeService.class)) instanceof BluetoothLeService.LocalBinder);

        // flags bit 0 clear: one byte of rate after the flags
        assertEquals("72", broadcastRate(service, (byte) 0x00, (byte) 72, (byte) 0x55));
        // flags bit 0 set: a little-endian 16-bit rate (0x012C = 300)
        assertEquals("300", broadcastRate(service, (byte) 0x01, (byte) 0x2C, (byte) 0x01));
    }
}
