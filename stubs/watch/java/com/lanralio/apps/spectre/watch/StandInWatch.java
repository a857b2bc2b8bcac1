/*
 * Stand-in for the watch, a Bluetooth LE device these machines lack; compiled with the tests and
 * the start command. It runs on Robolectric's Bluetooth shadows: it advertises to the app's LE
 * scans, accepts connectGatt to its address, serves the services the managers look up, and
 * answers every frame the app writes with one notification, laid out as the app parses it, from
 * the state it keeps. Its callbacks are posted to the main looper, so idling that looper drives it.
 * After the DFU command it restarts as a legacy Nordic DFU target, takes the firmware image the
 * app uploads and runs it afterwards, reporting the version the image carries.
 */
package com.lanralio.apps.spectre.watch;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class StandInWatch {
    public static final String BASIC = "MEC", REVOLUTION = "MER", IMPULSE = "MEI";

    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final UUID NUS = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID NUS_RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID NUS_TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID IMP = UUID.fromString("79050001-b5ce-4e99-a40f-4b1e122d00d0");
    static final UUID IMP_RX = UUID.fromString("79050002-b5ce-4e99-a40f-4b1e122d00d0");
    static final UUID IMP_TX = UUID.fromString("79050003-b5ce-4e99-a40f-4b1e122d00d0");
    static final UUID IMP_BUTTON = UUID.fromString("79052200-b5ce-4e99-a40f-4b1e122d00d0");
    static final UUID IMP_BUTTON_CHAR = UUID.fromString("00002201-0000-1000-8000-00805f9b34fb");
    static final UUID DFU = UUID.fromString("00001530-1212-efde-1523-785feabcd123");
    static final UUID DFU_CONTROL_POINT = UUID.fromString("00001531-1212-efde-1523-785feabcd123");
    static final UUID DFU_PACKET = UUID.fromString("00001532-1212-efde-1523-785feabcd123");
    static final int CONFIRM_TIMEOUT_MS = 60000;
    /** The characteristics the app writes, each with the connection it belongs to. */
    static final Map<BluetoothGattCharacteristic, Link> INBOXES = Collections.synchronizedMap(new WeakHashMap<>());
    static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    public final String model, address;
    public String version;
    public int battery;
    /** Whether its hands rest parked, as on a new watch; setting the time ends it. */
    public boolean suspended;
    /** The time it was last given: "yyyy-MM-dd HH:mm:ss", or "HH:mm:ss" from the hand frame. */
    public String time;
    /** Hand steps it was turned by: hour, minute and sub dial; positive is clockwise. */
    public final int[] hands = new int[3];
    public boolean handsStopped;
    public String sgcode;
    /** Every frame the app wrote, in order. */
    public final List<byte[]> received = new ArrayList<>();

    final BluetoothDevice device, dfuDevice;
    final Handler main = new Handler(Looper.getMainLooper());
    final Map<Integer, byte[]> last = new HashMap<>();
    final Map<String, int[]> days = new HashMap<>();
    final Map<String, int[]> runs = new HashMap<>();
    final List<Link> links = new ArrayList<>();
    boolean confirmPending;
    boolean dfuMode;
    int dfuState, imageSize, packets, packetsPerReceipt;
    final ByteArrayOutputStream image = new ByteArrayOutputStream(), init = new ByteArrayOutputStream();

    /** model is BASIC, REVOLUTION or IMPULSE; the watch advertises from now on. */
    public StandInWatch(String model, String address, String version, int battery) {
        this.model = model;
        this.address = address;
        this.version = version;
        this.battery = battery;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(model + "-" + address.substring(address.length() - 5).replace(":", ""));
        shadowOf(device).setGattConnectionInterceptor(gatt -> accept(device, gatt));
        // An Impulse watch's bootloader uses the next address.
        String dfuAddress = model.equals(IMPULSE) ? String.format("%012X", Long.parseLong(address.replace(":", ""), 16) + 1)
                .replaceAll("(..)(?!$)", "$1:") : address;
        dfuDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(dfuAddress);
        if (dfuDevice != device) {
            shadowOf(dfuDevice).setGattConnectionInterceptor(gatt -> accept(dfuDevice, gatt));
        }
        main.post(advertise);
    }

    public String name() {
        return device.getName();
    }

    /** The last frame written whose first byte is cmd, or null. */
    public byte[] last(int cmd) {
        return last.get(cmd);
    }

    /** Keeps a day's step record: steps, step time (s), calories, distance (m), sleep (s), awakened (s). */
    public void putDay(Calendar day, int steps, int stepTime, int calories, int distance, int sleep, int awakened) {
        days.put(DAY.format(day.getTime()), new int[]{steps, stepTime, calories, distance, sleep, awakened});
    }

    /** Keeps a day's run record: steps, time (s), distance (m), calories. */
    public void putRun(Calendar day, int steps, int time, int distance, int calories) {
        runs.put(DAY.format(day.getTime()), new int[]{steps, time, distance, calories});
    }

    /** Presses its button: confirms a pending pairing, else an Impulse sends the press count. */
    public void pressButton(int count) {
        main.post(() -> {
            if (confirmPending) {
                confirmPending = false;
                for (Link link : open(false)) {
                    link.send(new byte[]{(byte) 0xCA, 0x03, 0x01, 0x01, 0x5A});
                }
            } else if (model.equals(IMPULSE)) {
                for (Link link : open(true)) {
                    link.send(frame(0xCA, 0x01, count));
                }
            }
        });
    }

    /** Whether an app connection is open with notifications on. */
    public boolean connected() {
        return !open(false).isEmpty() || !open(true).isEmpty();
    }

    /** Whether it runs its bootloader, waiting for firmware. */
    public boolean inDfuMode() {
        return dfuMode;
    }

    static void written(BluetoothGattCharacteristic characteristic, byte[] value) {
        Link link = INBOXES.get(characteristic);
        if (link != null) {
            link.receive(characteristic, value);
        }
    }

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                // Only callbacks registered through the adapter's startLeScan hear the watch, each
                // every 500 ms at a fixed RSSI of -50. Scans started through BluetoothLeScanner
                // are never told of it, unlike Android, which reports a device to both kinds of
                // scan.
                callback.onLeScan(dfuMode ? dfuDevice : device, -50, scanRecord());
            }
            main.postDelayed(this, 500);
        }
    };

    byte[] scanRecord() {
        byte[] name = (dfuMode ? dfuDevice : device).getName().getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[3 + 2 + name.length + 5];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (name.length + 1);
        record[4] = 0x09;
        System.arraycopy(name, 0, record, 5, name.length);
        if (!model.equals(BASIC) && !dfuMode) {
            System.arraycopy(new byte[]{4, (byte) 0xFF, 0x01, (byte) 0xFF, 0x01}, 0, record, 5 + name.length, 5);
        }
        return record;
    }

    /** Answers a connection to the app device, or to the bootloader while it runs. */
    private void accept(BluetoothDevice to, BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        if (dfuDevice != device && (to == dfuDevice) != dfuMode) {
            return;
        }
        if (dfuMode) {
            BluetoothGattCharacteristic controlPoint = notifier(DFU_CONTROL_POINT, BluetoothGattCharacteristic.PROPERTY_WRITE);
            // The DFU service gets only the packet and control point characteristics. A real
            // legacy Nordic bootloader can also carry a DFU Version characteristic, which is
            // absent here, so BluetoothGattService.getCharacteristic gives null for it.
            serve(gatt, DFU, inbox(DFU_PACKET), controlPoint, false).dfu = true;
        } else if (model.equals(IMPULSE)) {
            serve(gatt, IMP, inbox(IMP_RX), notifier(IMP_TX, 0), false);
            BluetoothGattCharacteristic both = notifier(IMP_BUTTON_CHAR, BluetoothGattCharacteristic.PROPERTY_WRITE);
            serve(gatt, IMP_BUTTON, both, both, true);
        } else {
            serve(gatt, NUS, inbox(NUS_RX), notifier(NUS_TX, 0), false);
        }
        main.post(() -> {
            if (!shadow.isClosed()) {
                shadow.getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            }
        });
    }

    private Link serve(BluetoothGatt gatt, UUID uuid, BluetoothGattCharacteristic inbox, BluetoothGattCharacteristic tx, boolean button) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(inbox);
        if (tx != inbox) {
            service.addCharacteristic(tx);
        }
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(tx);
        Link link = new Link(gatt, tx, button);
        INBOXES.put(inbox, link);
        INBOXES.put(tx, link);
        links.add(link);
        return link;
    }

    private static BluetoothGattCharacteristic inbox(UUID uuid) {
        return new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    private static BluetoothGattCharacteristic notifier(UUID uuid, int properties) {
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        tx.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        return tx;
    }

    private List<Link> open(boolean button) {
        List<Link> open = new ArrayList<>();
        for (Link link : links) {
            if (link.button == button && !link.dfu && link.open()) {
                open.add(link);
            }
        }
        return open;
    }

    /** One connection of the app to one of its services. */
    class Link {
        final BluetoothGatt gatt;
        final BluetoothGattCharacteristic tx;
        final boolean button;
        boolean dfu;

        Link(BluetoothGatt gatt, BluetoothGattCharacteristic tx, boolean button) {
            this.gatt = gatt;
            this.tx = tx;
            this.button = button;
        }

        boolean open() {
            return !shadowOf(gatt).isClosed()
                    && Arrays.equals(tx.getDescriptor(CCCD).getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }

        void send(byte[] value) {
            if (!open()) {
                return;
            }
            tx.setValue(value);
            // The callback runs at once on the calling thread, which is the main looper here.
            // Android instead calls BluetoothGattCallback on a Bluetooth binder thread, unless
            // connectGatt was given a handler. The callback also fires whether or not the app
            // called setCharacteristicNotification, since open() checks only the descriptor value.
            // Android delivers a notification only to a characteristic registered that way.
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx);
        }

        /** Tells the app the connection dropped, as when the watch restarts. */
        void drop() {
            if (!shadowOf(gatt).isClosed()) {
                shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
            }
        }

        /** A value the app wrote, taken on the main looper. */
        void receive(BluetoothGattCharacteristic characteristic, byte[] value) {
            main.post(() -> {
                if (dfu) {
                    dfu(this, characteristic.getUuid().equals(DFU_CONTROL_POINT), value);
                } else {
                    StandInWatch.this.receive(this, value);
                }
            });
        }
    }

    void receive(Link link, byte[] in) {
        received.add(in);
        int cmd = in[0] & 0xFF;
        last.put(cmd, in);
        switch (cmd) {
            case 0xCA:
                if (model.equals(BASIC) && in.length > 2 && in[2] == 0x01) {
                    confirmPending = true;
                    main.postDelayed(() -> {
                        if (confirmPending) {
                            confirmPending = false;
                            link.send(new byte[]{(byte) 0xCA, 0x03, 0x01, 0x00, 0x5A});
                        }
                    }, CONFIRM_TIMEOUT_MS);
                    return;
                }
                link.send(ack(cmd));
                return;
            case 0xBB:
                byte[] ascii = version.getBytes(StandardCharsets.US_ASCII);
                int[] values = new int[ascii.length];
                for (int i = 0; i < ascii.length; i++) {
                    values[i] = ascii[i];
                }
                link.send(frame(cmd, values));
                return;
            case 0xC5:
                link.send(suspended ? new byte[]{(byte) 0xC5, 0x03, 0x01, (byte) 0xC9, 0x5A}
                        : new byte[]{(byte) 0xC5, 0x03, 0x00, (byte) 0xC8, 0x5A});
                return;
            case 0x42:
                link.send(frame(cmd, 0x01, battery));
                return;
            case 0xA0:
                setTime(in);
                link.send(ack(cmd));
                return;
            case 0x5A:
                if (in.length > 3 && in[3] == ':') {
                    String text = new String(in, StandardCharsets.US_ASCII);
                    time = text.substring(10);
                } else {
                    setTime(in);
                }
                suspended = false;
                link.send(ack(cmd));
                return;
            case 0x73:
                String text = new String(in, StandardCharsets.US_ASCII);
                if (text.charAt(1) == 'g') {
                    // The reset code restarts the watch, which answers nothing.
                    sgcode = text.substring(2);
                    restart(false);
                    return;
                } else {
                    int hand = "hms".indexOf(text.charAt(2));
                    hands[hand] += (text.charAt(1) == 'b' ? 1 : -1) * Integer.parseInt(text.substring(3));
                }
                link.send(ack(cmd));
                return;
            case 0x6E:
                handsStopped = in[2] == (byte) 0xFF;
                link.send(ack(cmd));
                return;
            case 0xA4:
                link.send(ack(cmd));
                restart(true);
                return;
            case 0xD3:
            case 0xB0:
                int[] day = record(days, in, 6);
                link.send(frame(cmd, twoBytes(day)));
                return;
            case 0xD1:
            case 0xB1:
                link.send(frame(cmd, twoBytes(record(runs, in, 4))));
                return;
            case 0xC3:
                int[] today = record(days, in, 6);
                link.send(frame(cmd, twoBytes(new int[]{today[4], today[5]})));
                return;
            default:
                link.send(ack(cmd));
        }
    }

    /** Restarts into its bootloader, or back into the watch, dropping the app's connections. */
    private void restart(boolean toBootloader) {
        for (Link link : new ArrayList<>(links)) {
            link.drop();
        }
        links.clear();
        dfuMode = toBootloader;
        String tail = device.getAddress().substring(device.getAddress().length() - 5).replace(":", "");
        String prefix = model.equals(BASIC) ? "FAC-AU" : model.equals(REVOLUTION) ? "ZEC-DFU" : "FAC-DFU";
        shadowOf(dfuDevice).setName(toBootloader ? prefix + "-" + tail : model + "-" + tail);
        if (dfuDevice != device) {
            shadowOf(device).setName(model + "-" + tail);
        }
    }

    static final int DFU_IDLE = 0, DFU_SIZES = 1, DFU_INIT = 2, DFU_IMAGE = 3;

    /** The legacy DFU bootloader: control point op codes, and the data written to the packet characteristic. */
    void dfu(Link link, boolean controlPoint, byte[] in) {
        if (controlPoint) {
            switch (in[0]) {
                case 1:
                    dfuState = DFU_SIZES;
                    return;
                case 2:
                    if (in.length > 1 && in[1] == 1) {
                        dfuState = DFU_IDLE;
                        link.send(new byte[]{0x10, 2, 1});
                    } else {
                        init.reset();
                        dfuState = DFU_INIT;
                    }
                    return;
                case 3:
                    image.reset();
                    packets = 0;
                    dfuState = DFU_IMAGE;
                    return;
                case 4:
                    link.send(new byte[]{0x10, 4, (byte) (valid() ? 1 : 5)});
                    return;
                case 5:
                    version = new String(image.toByteArray(), StandardCharsets.US_ASCII).trim();
                    restart(false);
                    return;
                case 6:
                    restart(false);
                    return;
                case 8:
                    packetsPerReceipt = (in[1] & 0xFF) | (in[2] & 0xFF) << 8;
                    return;
                default:
                    // Op code 7 asks a real legacy bootloader for the received image size, which
                    // answers 0x10 07 01 plus four size bytes. Here that code lands in this branch
                    // and is refused with status 3, not supported, like any other unknown code.
                    link.send(new byte[]{0x10, in[0], 3});
            }
        } else if (dfuState == DFU_SIZES) {
            imageSize = 0;
            // The sizes packet holds three little-endian 32-bit sizes: SoftDevice, bootloader and
            // application. They are summed into one total, so 0, 0 and 0x5000 give an imageSize of
            // 20480. A tail shorter than 4 bytes is skipped.
            for (int i = 0; i + 3 < in.length; i += 4) {
                imageSize += (in[i] & 0xFF) | (in[i + 1] & 0xFF) << 8 | (in[i + 2] & 0xFF) << 16 | (in[i + 3] & 0xFF) << 24;
            }
            dfuState = DFU_IDLE;
            link.send(new byte[]{0x10, 1, 1});
        } else if (dfuState == DFU_INIT) {
            init.write(in, 0, in.length);
        } else if (dfuState == DFU_IMAGE) {
            image.write(in, 0, in.length);
            packets++;
            if (image.size() >= imageSize) {
                dfuState = DFU_IDLE;
                link.send(new byte[]{0x10, 3, 1});
            } else if (packetsPerReceipt > 0 && packets % packetsPerReceipt == 0) {
                int size = image.size();
                link.send(new byte[]{0x11, (byte) size, (byte) (size >> 8), (byte) (size >> 16), (byte) (size >> 24)});
            }
        }
    }

    /** An init packet ends with the image's CRC-16 (CCITT, little-endian); without one any image passes. */
    private boolean valid() {
        byte[] initPacket = init.toByteArray();
        if (initPacket.length < 2) {
            return true;
        }
        int crc = 0xFFFF;
        for (byte b : image.toByteArray()) {
            crc = (crc >>> 8 | crc << 8) & 0xFFFF;
            crc ^= b & 0xFF;
            crc ^= (crc & 0xFF) >> 4;
            crc ^= (crc << 12) & 0xFFFF;
            crc ^= ((crc & 0xFF) << 5) & 0xFFFF;
        }
        return crc == ((initPacket[initPacket.length - 2] & 0xFF) | (initPacket[initPacket.length - 1] & 0xFF) << 8);
    }

    private void setTime(byte[] in) {
        int year = ((in[1] & 0xFF) << 8) | (in[2] & 0xFF);
        time = String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d",
                year, in[3], in[4], in[5], in[6], in[7]);
        suspended = false;
    }

    /** The record for the date a D3/D1 frame asks (month, day; day 0 is the month's last), else today. */
    private int[] record(Map<String, int[]> records, byte[] in, int size) {
        Calendar day = Calendar.getInstance();
        if (in[0] == (byte) 0xD3 || in[0] == (byte) 0xD1) {
            Calendar today = Calendar.getInstance();
            day.set(today.get(Calendar.YEAR), in[2] - 1, in[3]);
            if (day.after(today)) {
                day.add(Calendar.YEAR, -1);
            }
        }
        int[] record = records.get(DAY.format(day.getTime()));
        return record != null ? record : new int[size];
    }

    private static int[] twoBytes(int[] values) {
        int[] bytes = new int[values.length * 2];
        for (int i = 0; i < values.length; i++) {
            bytes[2 * i] = values[i] >> 8;
            bytes[2 * i + 1] = values[i];
        }
        return bytes;
    }

    /** [cmd][len][payload][sum][5A], len counting what follows it, sum of all earlier bytes. */
    static byte[] frame(int cmd, int... payload) {
        byte[] frame = new byte[payload.length + 4];
        frame[0] = (byte) cmd;
        frame[1] = (byte) (payload.length + 2);
        for (int i = 0; i < payload.length; i++) {
            frame[2 + i] = (byte) payload[i];
        }
        int sum = 0;
        for (int i = 0; i < frame.length - 2; i++) {
            sum += frame[i] & 0xFF;
        }
        frame[frame.length - 2] = (byte) sum;
        frame[frame.length - 1] = 0x5A;
        return frame;
    }

    static byte[] ack(int cmd) {
        return frame(cmd, 0x01);
    }
}
