/*
 * Stand-in for the meter, a Bluetooth LE device that cannot be had here. It is driven through
 * Robolectric's Bluetooth shadows: it advertises the meter's service to the app's scans, offers the
 * service and its characteristic when the app connects, measures the readings it is given and sends
 * each as a packet built from it, keeps what the app writes, and can drop the link or fall silent.
 */
package finest.finestdevice;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class Meter {
    static final UUID SERVICE_UUID = UUID.fromString("0bd51666-e7cb-469b-8e4d-2742f1ba77cc");
    static final UUID CHARACTERISTIC_UUID = UUID.fromString("e7add780-b042-4876-aae1-112855353cc1");
    static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // range code, full scale in the reading's unit, decimals shown
    private static final double[][] VOLT_RANGES = {{0, 0.4, 1}, {1, 4, 3}, {2, 40, 2}, {3, 400, 1}, {4, 1000, 0}};
    private static final double[][] AMP_RANGES = {{4, 4, 3}, {5, 40, 2}, {6, 400, 1}, {7, 1000, 0}};

    final BluetoothDevice device;
    BluetoothGatt gatt;
    BluetoothGattCharacteristic characteristic;
    final List<byte[]> written = new ArrayList<>();
    private boolean sending = false;
    private double[] lastRange = VOLT_RANGES[VOLT_RANGES.length - 1];

    Meter(String name) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            gatt = newGatt;
            BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE) {
                @Override
                public boolean setValue(byte[] value) {
                    // what the app writes to the meter is kept; the meter's own packets are not
                    if (!sending) written.add(value);
                    return super.setValue(value);
                }
            };
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
            shadowOf(newGatt).addDiscoverableService(service);
            shadowOf(newGatt).allowCharacteristicNotification(characteristic);
            // reported once connectGatt has returned and the app holds the gatt
            new Handler(Looper.getMainLooper()).post(() -> {
                BluetoothGattCallback app = shadowOf(newGatt).getGattCallback();
                shadowOf(newGatt).setGattCallback(new BluetoothGattCallback() {
                    // the link's state reaches the app afterwards, as from a real stack, not
                    // inside the app's own connect or disconnect call
                    @Override
                    public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                        new Handler(Looper.getMainLooper()).post(() -> app.onConnectionStateChange(g, status, state));
                    }
                    @Override
                    public void onServicesDiscovered(BluetoothGatt g, int status) {
                        app.onServicesDiscovered(g, status);
                    }
                    @Override
                    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                        app.onDescriptorWrite(g, d, status);
                    }
                    @Override
                    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                        app.onCharacteristicWrite(g, c, status);
                    }
                    @Override
                    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
                        app.onCharacteristicChanged(g, c, value);
                    }
                });
                shadowOf(newGatt).notifyConnection(device.getAddress());
            });
        });
    }

    /** Answers each running scan whose filters take the meter's advertisement. */
    void answerScans() {
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -50, 0L);
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
            List<ScanFilter> filters = scan.scanFilters() == null ? new ArrayList<>() : scan.scanFilters();
            boolean matches = filters.isEmpty();
            for (ScanFilter filter : filters) {
                matches |= filter.matches(result);
            }
            if (matches) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /** Flags, then the complete list of 128-bit service UUIDs, least significant byte first. */
    private static byte[] advertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2); out.write(0x01); out.write(0x06);
        out.write(17); out.write(0x07);
        long[] halves = {SERVICE_UUID.getLeastSignificantBits(), SERVICE_UUID.getMostSignificantBits()};
        for (long half : halves) {
            for (int i = 0; i < 8; i++) {
                out.write((int) (half >>> (8 * i)) & 0xFF);
            }
        }
        return out.toByteArray();
    }

    /** Measures the reading and indicates its packet to the connected app. */
    void send(String reading) {
        byte[] packet = packet(reading);
        sending = true;
        characteristic.setValue(packet);
        sending = false;
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, packet);
    }

    void dropLink() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    /**
     * A reading is "AC|DC V|A value" with the value in volts or amps, OL or -OL for over range,
     * then any of hold, minmax, fast (fast capture), max, min. The meter picks the smallest range
     * that holds the value.
     */
    byte[] packet(String reading) {
        String[] words = reading.trim().toUpperCase(Locale.US).split("\\s+");
        boolean ac = words[0].equals("AC");
        boolean volts = words[1].equals("V");
        String text = words[2];
        boolean minus = text.startsWith("-");
        boolean over = text.replace("-", "").equals("OL");
        double value = over ? 0 : Math.abs(Double.parseDouble(text));
        boolean hold = false, minMax = false, fast = false, max = false, min = false;
        for (int i = 3; i < words.length; i++) {
            hold |= words[i].equals("HOLD");
            minMax |= words[i].equals("MINMAX");
            fast |= words[i].equals("FAST");
            max |= words[i].equals("MAX");
            min |= words[i].equals("MIN");
        }
        int mode = volts ? (ac ? Protocol.K_MODE_AC_VOLTS : Protocol.K_MODE_DC_VOLTS)
                         : (ac ? Protocol.K_MODE_AC_AMPS : Protocol.K_MODE_DC_AMPS);
        double[][] ranges = volts ? VOLT_RANGES : AMP_RANGES;
        double[] range = null;
        for (double[] r : ranges) {
            if (!over && value < r[1]) {
                range = r;
                break;
            }
        }
        // past the top range the meter shows over range
        if (range == null) {
            over = true;
            range = ranges[ranges.length - 1];
        }
        // fast capture stays in the last normal range and shows one decimal fewer than it
        if (fast) range = lastRange;
        else lastRange = range;
        double shown = value * (volts && range[0] == 0 ? 1000 : 1) * Math.pow(10, range[2] - (fast ? 1 : 0));
        long count = Math.round(shown);
        over |= fast && count > 500;
        if (over) count = 0;
        int decimals = (int) range[2];

        int[] states = new int[5];
        states[0] = (ac ? 0x02 : 0x01) | (minus ? 0x04 : 0) | 0x08 | (hold ? 0x40 : 0);
        states[1] = (fast && max) ? 0x01 : (fast && min) ? 0x02 : 0;
        states[2] = (volts && range[0] == 0) ? 0x10 : 0;
        states[3] = volts ? 0x08 : 0x02;
        states[4] = (decimals == 1 ? 0x01 : decimals == 2 ? 0x02 : decimals == 3 ? 0x04 : 0)
                | (over ? 0x08 : 0) | (minMax ? 0x20 : 0);

        byte[] packet = new byte[13];
        packet[0] = -123;
        packet[1] = (byte) mode;
        packet[2] = (byte) range[0];
        for (int i = 0; i < 5; i++) packet[3 + i] = (byte) states[i];
        packet[8] = (byte) (count & 0x7F);
        packet[9] = (byte) (count >> 7);
        packet[10] = (byte) (fast ? 0x40 : 0);
        packet[11] = 0;
        int sum = 0;
        for (int i = 0; i < 12; i++) sum += packet[i];
        packet[12] = (byte) (sum & 0x7F);
        return packet;
    }
}
