package com.szttgk.ota_update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import ota.internal.CdcDriver;
import ota.internal.CommandPacket;
import ota.internal.CryptoUtils;
import ota.internal.FirmwareImage;
import ota.internal.Logger;
import ota.internal.OtaState;
import ota.internal.OtaWorker;
import ota.internal.PacketHeader;
import ota.internal.ReadBuffer;
import ota.internal.StorageUtils;
import ota.internal.TransferBlock;
import ota.internal.UsbOtaSession;
import ota.internal.UsbSession;
import ota.internal.UsbTransfer;

/**
 * USB OTA over the device's CDC interface.
 *
 * <p>{@link #handleUsbConnected} claims the CDC data interface and sets the line up;
 * {@link #startFirmwareUpgrade} downloads the firmware, decrypts it with the verification code,
 * keeps it in storage and runs an {@link OtaWorker}, which picks the routine by {@link #chipType}.
 * Every routine talks the same protocol on the bulk endpoints:
 * <pre>
 *   command   CommandPacket frame  BE type sub len payload
 *   data      PacketHeader (14 bytes, little endian) followed by the block
 *   reply     BE type status len payload   (status 0 = done)
 * </pre>
 * Commands: 0x01 handshake (reply payload: mode, vid, pid), 0x02 start (sub = chip type; payload:
 * header word, total data length, section count), 0x03 data block (acknowledged by a reply of type
 * 0x03), 0x04 end (payload: total data length, 32-bit byte sum), after which the device restarts.
 */
public class USBOtaUtil {

    public interface OtaCallback {
        void onProgressUpdate(int progress);

        void onOtaCompleted(boolean success, String errorMessage);

        void onDeviceConnected(int deviceType, int initDeviceType);

        void onRescue(String pidStr, String vidStr);

        void onDeviceDisconnected();
    }

    private static final String TAG = "USBOtaUtil";

    private static final byte FRAME_HEAD = (byte) 0xBE;
    private static final byte CMD_HANDSHAKE = 0x01;
    private static final byte CMD_START = 0x02;
    private static final byte CMD_DATA = 0x03;
    private static final byte CMD_END = 0x04;
    /** Handshake reply mode of a device that waits in its boot loader. */
    private static final byte MODE_BOOT = 0x01;

    private static final int BLOCK_SIZE = 512;
    private static final int REPLY_SIZE = 64;
    private static final int IO_TIMEOUT_MS = 1000;

    public volatile String firmwarePath = "";
    public volatile String firmwareName = "";
    public volatile boolean otaRunning = false;
    public volatile int chipType = 0;

    private final Context context;
    private final OtaCallback callback;
    /** One exchange sequence at a time on the device. */
    private final Object transferLock = new Object();

    private volatile UsbDevice usbDevice;
    private volatile UsbOtaSession otaSession;

    private final BroadcastReceiver detachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            UsbDevice current = usbDevice;
            if (device == null || current == null || !device.getDeviceName().equals(current.getDeviceName())) {
                return;
            }
            log("device detached: " + device.getDeviceName());
            releaseSession("disconnected");
            usbDevice = null;
            callback.onDeviceDisconnected();
        }
    };

    public USBOtaUtil(Context context, OtaCallback callback) {
        this.context = context;
        this.callback = callback;
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(detachReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(detachReceiver, filter);
        }
    }

    /**
     * Takes the device over for OTA. The same connection keeps its session; a new one gets a new
     * session. Reports onDeviceConnected(chip type, given type) once the CDC interface is set up.
     */
    public void handleUsbConnected(UsbDevice device, UsbDeviceConnection connection, int deviceType) {
        chipType = toChipType(deviceType);
        usbDevice = device;
        UsbOtaSession current = otaSession;
        if (current == null || current.connection != connection || current.usbSession == null) {
            releaseSession("reconnected");
            UsbSession usb = UsbSession.open(device, connection);
            if (usb == null) {
                log("no CDC bulk interface on " + device.getDeviceName());
                return;
            }
            UsbOtaSession session = new UsbOtaSession();
            session.context = context;
            session.usbDevice = device;
            session.connection = connection;
            session.usbSession = usb;
            session.transport = new UsbTransfer(usb);
            session.otaState = new OtaState();
            session.cdcDriver = new CdcDriver(connection, session);
            otaSession = session;
            log("connected " + device.getDeviceName() + ", type " + deviceType + ", chip " + chipType);
            // Types 14 and 17 ask a new device whether it waits in its boot loader: with no
            // firmware path OtaWorker runs their routine for the handshake alone.
            if (!otaRunning && (chipType == 14 || chipType == 17)) {
                new OtaWorker(this).start();
            }
        }
        callback.onDeviceConnected(chipType, deviceType);
    }

    public boolean isConnected() {
        UsbOtaSession session = otaSession;
        return session != null && session.usbSession != null;
    }

    /**
     * Downloads the firmware, decrypts it with the verification code and runs the OTA on a worker
     * thread. The result comes through onOtaCompleted.
     */
    public boolean startFirmwareUpgrade(String firmwareUrl, String verificationCode) {
        if (otaRunning) {
            log("OTA already running");
            return false;
        }
        if (!isConnected()) {
            notifyOtaCompleted(false, "device not connected");
            return false;
        }
        otaRunning = true;
        new Thread(() -> {
            File firmware = fetchFirmware(firmwareUrl, verificationCode);
            if (firmware == null) {
                otaRunning = false;
                return;
            }
            firmwarePath = firmware.getAbsolutePath();
            new OtaWorker(this).start();
        }).start();
        return true;
    }

    /** Flashes a device found in its boot loader, as the given device type. */
    public void rescue(String url, String verifyCode, int deviceType) {
        chipType = toChipType(deviceType);
        startFirmwareUpgrade(url, verifyCode);
    }

    public void cleanup() {
        context.unregisterReceiver(detachReceiver);
        releaseSession("cleanup");
        usbDevice = null;
    }

    public boolean performOtaForType14() {
        return runOta(14);
    }

    public boolean performOtaForType17() {
        return runOta(17);
    }

    public static boolean performKTOta(USBOtaUtil util) {
        return util.performKTOta();
    }

    public static void log(USBOtaUtil util, String message) {
        util.log(message);
    }

    public static void notifyOtaCompleted(USBOtaUtil util, boolean success, String message) {
        util.notifyOtaCompleted(success, message);
    }

    private boolean performKTOta() {
        return runOta(12);
    }

    /** KT schemes (types 2 and 3) take the KT routine; every other type keeps its number. */
    private static int toChipType(int deviceType) {
        if (deviceType == 2 || deviceType == 3) {
            return 12;
        }
        return deviceType;
    }

    private File fetchFirmware(String firmwareUrl, String verificationCode) {
        HttpUrl url = HttpUrl.parse(firmwareUrl);
        if (url == null) {
            notifyOtaCompleted(false, "invalid firmware url");
            return null;
        }
        List<String> segments = url.pathSegments();
        String name = segments.get(segments.size() - 1);
        if (name.isEmpty()) {
            name = "firmware.bin";
        }
        File downloaded = new File(StorageUtils.storageDir + name);
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                notifyOtaCompleted(false, "firmware download failed: HTTP " + response.code());
                return null;
            }
            StorageUtils.ensureDir(StorageUtils.storageDir);
            Files.write(downloaded.toPath(), response.body().bytes());
        } catch (IOException e) {
            notifyOtaCompleted(false, "firmware download failed: " + e.getMessage());
            return null;
        }
        log("firmware downloaded: " + downloaded.getAbsolutePath());
        // The file is encrypted with the verification code as its AES key; a wrong code fails here.
        File firmware = CryptoUtils.decryptFile(downloaded, verificationCode);
        if (firmware == null) {
            notifyOtaCompleted(false, "firmware verification failed");
            return null;
        }
        firmwareName = name;
        return firmware;
    }

    private boolean runOta(int chip) {
        synchronized (transferLock) {
            UsbOtaSession session = otaSession;
            if (session == null || session.transport == null) {
                log("device not connected");
                return false;
            }
            session.otaState.error = null;
            try {
                if (firmwarePath.length() == 0) {
                    return probeBootLoader(session);
                }
                return burn(session, chip);
            } catch (IOException e) {
                log("firmware read failed: " + e.getMessage());
                return false;
            } finally {
                session.resetTimeout(100);
            }
        }
    }

    /** Handshake only: a device in its boot loader is reported through onRescue. */
    private boolean probeBootLoader(UsbOtaSession session) {
        byte[] reply = exchange(session, new CommandPacket(CMD_HANDSHAKE, (byte) 0, null).frame, CMD_HANDSHAKE);
        if (reply == null || reply.length < 9 || reply[4] != MODE_BOOT) {
            return false;
        }
        int vid = (reply[5] & 0xFF) | (reply[6] & 0xFF) << 8;
        int pid = (reply[7] & 0xFF) | (reply[8] & 0xFF) << 8;
        log("device waits in boot loader, vid " + vid + ", pid " + pid);
        callback.onRescue(String.valueOf(pid), String.valueOf(vid));
        return true;
    }

    private boolean burn(UsbOtaSession session, int chip) throws IOException {
        FirmwareImage image = new FirmwareImage();
        if (image.parse(Files.readAllBytes(new File(firmwarePath).toPath())) != 0) {
            log("invalid firmware image: " + firmwareName);
            return false;
        }
        int total = 0;
        long sum = 0;
        for (TransferBlock section : image.sections) {
            if (section.data != null) {
                total += section.data.length;
                for (byte b : section.data) {
                    sum += b & 0xFF;
                }
            }
        }
        if (total == 0) {
            log("firmware image holds no data: " + firmwareName);
            return false;
        }
        if (exchange(session, new CommandPacket(CMD_HANDSHAKE, (byte) 0, null).frame, CMD_HANDSHAKE) == null) {
            return false;
        }
        byte[] start = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(image.headerWord).putInt(total).putInt(image.sectionCount).array();
        if (exchange(session, new CommandPacket(CMD_START, (byte) chip, start).frame, CMD_START) == null) {
            return false;
        }
        int sent = 0;
        int lastProgress = -1;
        for (TransferBlock section : image.sections) {
            if (section.data == null) {
                continue;
            }
            for (int pos = 0; pos < section.data.length; pos += BLOCK_SIZE) {
                int len = Math.min(BLOCK_SIZE, section.data.length - pos);
                int checksum = 0;
                for (int i = pos; i < pos + len; i++) {
                    checksum += section.data[i] & 0xFF;
                }
                PacketHeader header = new PacketHeader();
                header.type = CMD_DATA;
                header.size = len;
                header.flags = (byte) (pos + len == section.data.length ? 1 : 0);
                header.checksum = (short) checksum;
                header.offset = section.address + pos;
                byte[] frame = ByteBuffer.allocate(14 + len).order(ByteOrder.LITTLE_ENDIAN)
                        .putShort(header.type).putInt(header.size).put(header.flags).put(header.reserved)
                        .putShort(header.checksum).putInt(header.offset).put(section.data, pos, len).array();
                if (exchange(session, frame, CMD_DATA) == null) {
                    return false;
                }
                sent += len;
                int progress = (int) (sent * 100L / total);
                if (progress != lastProgress) {
                    lastProgress = progress;
                    callback.onProgressUpdate(progress);
                }
            }
        }
        byte[] end = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(total).putInt((int) sum).array();
        return exchange(session, new CommandPacket(CMD_END, (byte) 0, end).frame, CMD_END) != null;
    }

    /**
     * Sends one frame and waits for the reply of its type, skipping anything else, until the
     * session's watchdog (15 s from the send) or a release stops it. Returns the reply when its
     * status is 0, else null.
     */
    private byte[] exchange(UsbOtaSession session, byte[] frame, byte type) {
        session.resetTimeout(15);
        if (!session.transport.write(frame, IO_TIMEOUT_MS)) {
            log("command " + type + ": write failed");
            return null;
        }
        while (session.otaState.error == null) {
            ReadBuffer reply = session.transport.read(REPLY_SIZE, IO_TIMEOUT_MS);
            if (reply.length >= 4 && reply.data[0] == FRAME_HEAD && reply.data[1] == type) {
                if (reply.data[2] != 0) {
                    log("command " + type + ": device status " + reply.data[2]);
                    return null;
                }
                return reply.data;
            }
        }
        log("command " + type + ": " + session.otaState.error);
        return null;
    }

    private void releaseSession(String reason) {
        UsbOtaSession session = otaSession;
        otaSession = null;
        if (session == null) {
            return;
        }
        session.otaState.error = reason;
        if (session.usbSession != null) {
            session.usbSession.close();
        }
        session.finalize();
    }

    private void log(String message) {
        Logger.writeLog(TAG, StorageUtils.otaFileName, message);
    }

    private void notifyOtaCompleted(boolean success, String message) {
        log(message);
        callback.onOtaCompleted(success, message);
    }
}
