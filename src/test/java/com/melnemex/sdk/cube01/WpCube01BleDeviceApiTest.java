/*
 * Tests WpCube01BleDeviceApi through a real BleSession over FakeChannel, whose write hands any
 * scripted answer straight back to the session, so the device replies inside the write call.
 * Callbacks are collected in a blocking queue, and next waits up to two seconds for each one,
 * returning "none" when nothing comes. setUp silences Cube01Log and shortens the command timeout
 * to 200 ms; tearDown shuts the API down and clears the log sink. The tests cover EQ and
 * gain-offset frames, chip-id parsing, and failures from a wrong reply, a channel that is not
 * ready and a shut-down API.
 */
package com.melnemex.sdk.cube01;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnemex.sdk.cb.base.internal.WpCBBaseDataSender;
import com.melnemex.sdk.cube01.protocol.BleSession;
import com.melnemex.sdk.cube01.protocol.Cube01Log;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * Cube01 API over BleSession and a fake channel whose device answers inside write().
 */
public class WpCube01BleDeviceApiTest {

    private static final class FakeChannel implements BleChannelAdapter {
        /**
         * The thread-safe list and volatile fields let the test thread change or read them while
         * the session may use them from another thread.
         */
        final List<byte[]> written = new CopyOnWriteArrayList<>();
        volatile boolean ready = true;
        volatile Function<byte[], byte[]> responder = frame -> null;
        /**
         * Set in setUp right after construction, since the session and the channel each need the
         * other.
         */
        BleSession session;

        @Override
        public boolean isReady() {
            return ready;
        }

        @Override
        public boolean write(byte[] frame) {
            written.add(frame);
            byte[] answer = responder.apply(frame);
            if (answer != null) {
                session.onReceive(answer);
            }
            return true;
        }
    }

    /** Device frame: 4B 80 cmd len data.. 00 00, zero-padded to 64 bytes. */
    private static byte[] deviceFrame(int cmd, int... data) {
        // Always 64 bytes, with every unused byte, including the two after the data, left at zero.
        byte[] f = new byte[64];
        f[0] = 0x4B;
        f[1] = (byte) 0x80;
        f[2] = (byte) cmd;
        // The length counts the data plus two, so deviceFrame(3, 0x00, 0xFD) carries 4 in this
        // byte.
        f[3] = (byte) (data.length + 2);
        for (int i = 0; i < data.length; i++) {
            f[4 + i] = (byte) data[i];
        }
        return f;
    }

    private FakeChannel channel;
    private WpCube01BleDeviceApi api;
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();

    /**
     * Each callback becomes one line in results, with the command and status first.
     */
    private final WpCube01BleCallback callback = new WpCube01BleCallback() {
        @Override
        public void onWriteResult(int command, int status) {
            results.add("write " + command + " " + status);
        }

        @Override
        public void onGainOffsetRead(int command, int status, double gain) {
            results.add("gain " + command + " " + status + " " + gain);
        }

        @Override
        public void onChipIdRead(int status, int qid, int uid) {
            results.add("chip " + status + " " + qid + " " + uid);
        }
    };

    @Before
    public void setUp() {
        // Log output is discarded during the test, and the sink is reset to null in tearDown.
        Cube01Log.sink = (level, tag, message) -> { };
        channel = new FakeChannel();
        channel.session = new BleSession(channel);
        api = new WpCube01BleDeviceApi(channel.session);
        // 200 ms keeps the timed-out chip-id read short.
        api.setCommandTimeoutMs(200);
    }

    @After
    public void tearDown() {
        api.shutdown();
        Cube01Log.sink = null;
    }

    private String next() throws InterruptedException {
        // A null after two seconds means no callback came; it is reported as "none" so the
        // assertion shows it.
        String r = results.poll(2, TimeUnit.SECONDS);
        return r != null ? r : "none";
    }

    @Test
    public void eqGroupWriteCarriesCoefficientsAndBandFields() throws Exception {
        // Argument order as WPCBDataSender passes it: index, freq, gain, q, type, offset, eqNum.
        api.writeEqGroup(3, 1000, -3.5, 0.707, 2, 1, 5, callback);

        assertEquals("write 9 0", next());
        byte[] f = channel.written.get(0);
        // Requests are padded to 64 bytes, like device frames.
        assertEquals(64, f.length);
        // The first eight bytes hold 4B 01, command 9, length byte 60, and index 3.
        assertArrayEquals(new byte[]{0x4B, 0x01, 9, 60, 0, 3, 0, 0}, Arrays.copyOf(f, 8));
        byte[] coeff = WpCBBaseDataSender.computeFilter(2, 1000, 0.707, -3.5);
        // Coefficients are compared with WpCBBaseDataSender.computeFilter for the same type,
        // frequency, Q and gain, so only their placement is checked here.
        assertArrayEquals(coeff, Arrays.copyOfRange(f, 8, 28));
        // freq 1000 LE, q 0.707*256=181 LE, gain -3.5*256=-896 LE, type, offset, eqNum.
        assertArrayEquals(new byte[]{(byte) 0xE8, 3, (byte) 0xB5, 0, (byte) 0x80, (byte) 0xFC, 2, 1, 5},
                Arrays.copyOfRange(f, 28, 37));
    }

    @Test
    public void gainOffsetIsWrittenAndReadAsSignedQ8_8() throws Exception {
        // Only a read request (byte 1 is 0x80, command 3) gets a reply; the write gets none and
        // still reports status 0.
        channel.responder = frame -> frame[2] == 3 && frame[1] == (byte) 0x80 ? deviceFrame(3, 0x00, 0xFD) : null;

        // -3.0 as signed Q8.8 is -3 * 256 = -768 = 0xFD00, which is sent low byte first as 00 FD.
        api.setDacGainOffset(-3.0, callback);
        assertEquals("write 3 0", next());
        api.readDacGainOffset(callback);
        // The reply bytes 00 FD decode back to -768 / 256 = -3.0.
        assertEquals("gain 3 0 -3.0", next());

        assertArrayEquals(new byte[]{0x4B, 0x01, 3, 4, 0x00, (byte) 0xFD, 0, 0}, Arrays.copyOf(channel.written.get(0), 8));
        // The read request carries length 2 and no data.
        assertArrayEquals(new byte[]{0x4B, (byte) 0x80, 3, 2, 0, 0}, Arrays.copyOf(channel.written.get(1), 6));
    }

    @Test
    public void missingWrongOrClosedRepliesAreReportedAsFailures() throws Exception {
        // A reply under another command code does not complete the chip-id read.
        channel.responder = frame -> deviceFrame(0x0C, 1, 2, 3, 4);
        // The reply has command 0x0C, not the chip-id command, so the read times out and reports
        // status 1 with zero ids.
        api.readChipId(callback);
        assertEquals("chip 1 0 0", next());

        channel.responder = frame -> deviceFrame(39, 0x02, 0x33, 0x19, 0x53);
        api.readChipId(callback);
        // From the command 39 reply, qid comes from 02 33 and uid from 19 53, each low byte first:
        // 0x3302 = 13058 and 0x5319 = 21273.
        assertEquals("chip 0 13058 21273", next());

        // A channel that is not ready makes the write report status 1.
        channel.ready = false;
        api.restoreFactory(callback);
        assertEquals("write 23 1", next());

        // After shutdown, calls report -1; tearDown then calls shutdown a second time.
        api.shutdown();
        api.restoreFactory(callback);
        assertEquals("write 23 -1", next());
        // Nothing else was reported, such as a late reply to an earlier call.
        assertTrue(results.isEmpty());
    }
}
