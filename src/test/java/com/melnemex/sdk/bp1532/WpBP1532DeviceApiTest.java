/*
 * Checks WpBP1532DeviceApi against FakeDevice, a transport whose responder answers each sent frame
 * synchronously on the same channel, so a reply reaches the API before its send call returns. The
 * frame helper builds frames in the wire format, and reply copies a request's sequence and
 * command. Together they let tests compare sent bytes exactly and script replies per command.
 * Recorder turns each callback into a short line, so a whole call sequence is checked as one
 * string. The tests cover framing and channel choice for writes, parsing of read replies, error
 * and send-failure paths, and unsolicited frames.
 */
package com.melnemex.sdk.bp1532;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melnemex.sdk.bp1532.model.WpBP1532DeviceInfo;
import com.melnemex.sdk.bp1532.model.WpBP1532DeviceStatus;
import com.melnemex.sdk.bp1532.model.WpBP1532EqParams;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * BP1532 API over a fake transport that answers each request frame at once.
 */
public class WpBP1532DeviceApiTest {

    /** Frame as the wire format defines it: 55 AA seq len cmd payload checksum FE. */
    private static byte[] frame(int seq, int cmd, int... payload) {
        // The length byte counts the payload and the command byte, plus one more for command 4;
        // the EQ write's 101 payload bytes give 101 + 1 + 1 = 103.
        int len = payload.length + 1 + (cmd == 4 ? 1 : 0);
        // Seven bytes of framing: two header bytes, sequence, length, command, checksum and the FE
        // tail.
        byte[] f = new byte[payload.length + 7];
        f[0] = 0x55;
        f[1] = (byte) 0xAA;
        f[2] = (byte) seq;
        f[3] = (byte) len;
        f[4] = (byte) cmd;
        // The sum covers both header bytes (0x55 + 0xAA = 0xFF), sequence, length, command and
        // each payload byte taken unsigned, keeping only the low byte. For the virtual-bass frame,
        // 2 + 255 + 5 + 19 + 1 + 1 + 244 + 9 = 536, whose low byte is 0x18.
        int sum = seq + 0xFF + len + cmd;
        for (int i = 0; i < payload.length; i++) {
            f[5 + i] = (byte) payload[i];
            sum += payload[i] & 0xFF;
        }
        f[5 + payload.length] = (byte) sum;
        f[6 + payload.length] = (byte) 0xFE;
        return f;
    }

    /** Reply to a request frame with the same sequence and command. */
    private static byte[] reply(byte[] request, int... payload) {
        // Masked to unsigned so that sequences and commands above 127 are copied unchanged.
        return frame(request[2] & 0xFF, request[4] & 0xFF, payload);
    }

    private static final class FakeDevice implements WpBP1532Transport {
        /**
         * Every frame passed to either send method, in order, with red holding the matching
         * channel flag at the same index.
         */
        final List<byte[]> sent = new ArrayList<>();
        final List<Boolean> red = new ArrayList<>();
        /**
         * Answers nothing by default, so tests that only check outgoing bytes need no responder.
         */
        Function<byte[], byte[]> responder = req -> null;
        boolean sendOk = true;
        /**
         * Set by the API through wpSetPacketListener; replies go only to the most recent listener.
         */
        WpBP1532PacketListener listener;

        @Override
        public boolean wpSendBlue(byte[] frame) {
            return send(frame, false);
        }

        @Override
        public boolean wpSendRed(byte[] frame) {
            return send(frame, true);
        }

        private boolean send(byte[] frame, boolean isRed) {
            // Frames are recorded before sendOk is checked, so a failed send still appears in
            // sent.
            sent.add(frame);
            red.add(isRed);
            if (!sendOk) {
                return false;
            }
            // The answer is delivered on the channel of its request, before this send returns.
            byte[] answer = responder.apply(frame);
            if (answer != null && listener != null) {
                listener.onBp1532Packet(answer, isRed);
            }
            return true;
        }

        @Override
        public void wpSetPacketListener(WpBP1532PacketListener listener) {
            this.listener = listener;
        }
    }

    /** Records every callback as a line of text. */
    private static final class Recorder implements WpBP1532DeviceCallback {
        final List<String> events = new ArrayList<>();
        /**
         * Kept so that parsed fields can be checked; it stays null in the error test.
         */
        WpBP1532DeviceInfo info;

        @Override
        public void onDeviceInfoRead(int result, WpBP1532DeviceInfo info) {
            this.info = info;
            events.add("info " + result);
        }

        @Override
        public void onDeviceStatusRead(int result, WpBP1532DeviceStatus status) {
            events.add("status " + result);
        }

        @Override
        public void onCurrentEqSlotRead(int result, int slot) {
            events.add("slot " + result + " " + slot);
        }

        @Override
        public void onEqConfigRead(int result, WpBP1532EqParams params) {
            events.add("eq " + result);
        }

        @Override
        public void onWriteResult(int command, int resultCode) {
            events.add("write " + command + " " + resultCode);
        }

        @Override
        public void onSoundModeReported(int mode) {
            events.add("modeReport " + mode);
        }

        @Override
        public void onSoundModeRead(int result, int mode) {
            events.add("mode " + result + " " + mode);
        }

        @Override
        public void onCustomEqReported(int slot) {
            events.add("customReport " + slot);
        }

        @Override
        public void onMicGainRead(int result, int gainDb) {
            events.add("mic " + result + " " + gainDb);
        }
    }

    @Test
    public void writesAreFramedWithChecksumOnTheirChannel() {
        FakeDevice dev = new FakeDevice();
        // Every request is acknowledged with status 0.
        dev.responder = req -> reply(req, 0x00);
        WpBP1532DeviceApi api = new WpBP1532DeviceApi(dev);
        Recorder rec = new Recorder();

        WpBP1532EqParams eq = new WpBP1532EqParams();
        eq.bands[0].filterType = 2;
        eq.bands[0].frequency = 1000;
        eq.bands[0].setGainDb(-3.5);
        // Slot 7, with band 0 changed and the other bands left at their defaults.
        api.setEqConfig(7, eq, rec);
        api.setVirtualBass(true, 500, 9, rec);

        // Writes report through onWriteResult with command and status, in call order.
        assertEquals("[write 4 0, write 19 0]", rec.events.toString());
        // Command 4: red channel, length field counts one extra byte, payload = slot + 10 bands.
        byte[] eqFrame = dev.sent.get(0);
        assertTrue(dev.red.get(0));
        // 101 payload bytes (the slot plus ten 10-byte bands) plus 7 framing bytes.
        assertEquals(108, eqFrame.length);
        int[] payload = new int[101];
        payload[0] = 7;
        // The expected band bytes come from the params' own serializer, so this comparison checks
        // framing rather than band encoding.
        byte[] bands = eq.toDeviceBytes();
        for (int i = 0; i < bands.length; i++) {
            payload[1 + i] = bands[i] & 0xFF;
        }
        // Sequence 1 means the first request of a new API instance starts counting at 1.
        assertArrayEquals(frame(1, 4, payload), eqFrame);
        // Band 0 little-endian: on, type 2, 1000 Hz, Q 724, gain -3.5 dB * 256 = -896.
        assertArrayEquals(new byte[]{1, 0, 2, 0, (byte) 0xE8, 3, (byte) 0xD4, 2, (byte) 0x80, (byte) 0xFC},
                java.util.Arrays.copyOfRange(eqFrame, 6, 16));
        // The length field of the EQ frame: 101 payload bytes, plus the command byte, plus the
        // extra byte for command 4.
        assertEquals(103, eqFrame[3]);
        // Virtual bass on blue: on, 500 Hz high byte first, density.
        assertFalse(dev.red.get(1));
        // Sequence 2, length 5, command 0x13 (19), payload of on flag, 500 as 0x01F4 and density
        // 9, then checksum 0x18 as traced in frame.
        assertArrayEquals(new byte[]{0x55, (byte) 0xAA, 2, 5, 0x13, 1, 1, (byte) 0xF4, 9, 0x18, (byte) 0xFE},
                dev.sent.get(1));
    }

    @Test
    public void readRepliesAreMatchedAndParsed() {
        FakeDevice dev = new FakeDevice();
        dev.responder = req -> {
            // Answers by command byte; any other command gets no reply.
            switch (req[4]) {
                // Status 0, then vendor 0x3302, product 0x5319, and two version bytes.
                case 0x01: return reply(req, 0x00, 0x33, 0x02, 0x53, 0x19, 0x02, 0x24);
                // 0xF6 is read as a signed byte, giving -10.
                case 0x07: return reply(req, 0x00, 0xF6);
                // Slot 0x12, reported as 18.
                case 0x06: return reply(req, 0x00, 0x12);
                default: return null;
            }
        };
        WpBP1532DeviceApi api = new WpBP1532DeviceApi(dev);
        Recorder rec = new Recorder();

        api.getDeviceInfo(rec);
        api.getMicGain(rec);
        api.getCurrentEqSlot(rec);

        assertEquals("[info 0, mic 0 -10, slot 0 18]", rec.events.toString());
        assertEquals(0x3302, rec.info.vendorId);
        assertEquals(0x5319, rec.info.productId);
        assertEquals("V5.4.8", rec.info.getVersionString());
    }

    @Test
    public void errorCodesBadFramesAndSendFailuresReachTheCaller() {
        FakeDevice dev = new FakeDevice();
        dev.responder = req -> {
            // Save-to-flash (0x20) is answered with status byte 3.
            if (req[4] == 0x20) return reply(req, 0x03);
            // The sound-mode read (0x05) gets status 5 and no mode byte.
            if (req[4] == 0x05) return reply(req, 0x05);
            byte[] corrupt = reply(req, 0x00, 0x02);
            // Bumping the byte before the FE tail breaks the checksum, so replies to every other
            // command, here the device-info read, cannot be accepted.
            corrupt[corrupt.length - 2]++;
            return corrupt;
        };
        WpBP1532DeviceApi api = new WpBP1532DeviceApi(dev);
        // The short timeout keeps the unanswered device-info read from holding up the test for
        // long.
        api.setCommandTimeoutMs(100);
        Recorder rec = new Recorder();

        api.saveAllDataToFlash(rec);
        api.getSoundMode(rec);
        api.getDeviceInfo(rec);
        // Send failures are reported as -2.
        dev.sendOk = false;
        api.setMicGain(-3, rec);
        dev.sendOk = true;
        // After release, calls still report -2, and the transport's listener is cleared.
        api.release();
        api.setSoundMode(1, rec);

        // Save-to-flash passes status 3 through, the mode read reports result 5 with mode -1, the
        // info read ends with -1 after the corrupt reply, and both failed sends give -2.
        assertEquals("[write 32 3, mode 5 -1, info -1, write 22 -2, write 17 -2]", rec.events.toString());
        assertNull(rec.info);
        assertNull(dev.listener);
    }

    @Test
    public void unsolicitedFramesGoToTheReportCallbackOrAreEchoed() {
        FakeDevice dev = new FakeDevice();
        WpBP1532DeviceApi api = new WpBP1532DeviceApi(dev);
        Recorder rec = new Recorder();
        // Unsolicited frames go to this callback, separate from the per-call callbacks.
        api.setReportCallback(rec);

        // Command 3 with one payload byte, on blue, arrives as a sound-mode report of 2.
        dev.listener.onBp1532Packet(frame(9, 3, 0x02), false);
        // Command 3 with a zero byte and then 0x10, on red, arrives as a custom EQ report for slot
        // 16.
        dev.listener.onBp1532Packet(frame(9, 3, 0x00, 0x10), true);
        // Sequence 0, command 0xFF.
        byte[] keepAlive = frame(0, 0xFF, 0x00);
        dev.listener.onBp1532Packet(keepAlive, false);

        assertEquals("[modeReport 2, customReport 16]", rec.events.toString());
        // The keep-alive is sent back byte for byte on the blue channel and reaches no callback.
        assertArrayEquals(keepAlive, dev.sent.get(0));
        assertFalse(dev.red.get(0));
    }
}
