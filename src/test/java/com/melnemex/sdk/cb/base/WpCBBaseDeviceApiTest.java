package com.melnemex.sdk.cb.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.melnemex.sdk.cb.base.internal.WpCBBaseDataSender;
import com.melnemex.sdk.common.WpDeviceConnection;
import com.melnemex.sdk.common.WpWriteCallback;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A DAC EQ band write through the CB base API, read off a fake device connection.
 */
public class WpCBBaseDeviceApiTest {

    private static final class FakeConnection implements WpDeviceConnection {
        final List<byte[]> frames = new ArrayList<>();
        final List<Integer> seqs = new ArrayList<>();

        @Override
        public boolean wpIsConnected() {
            return true;
        }

        @Override
        public boolean wpWrite(byte[] frame, int timeoutMs) {
            frames.add(frame);
            return true;
        }

        @Override
        public byte[] wpRead(int length, int timeoutMs) {
            return null;
        }

        @Override
        public void wpReadAsync(Runnable runnable) {
            runnable.run();
        }

        @Override
        public void wpWriteAsync(int writeSeq, byte[] frame, WpWriteCallback callback) {
            seqs.add(writeSeq);
            frames.add(frame);
        }

        @Override
        public void wpRelease() {
        }
    }

    @Test
    public void eqBandWriteFrameHoldsCoefficientsAndLittleEndianFields() {
        FakeConnection conn = new FakeConnection();
        WpCBBaseDeviceApi api = new WpCBBaseDeviceApi(conn);

        // Positional order as WPCBDataSender calls it: index, freq, gain, q, type, offset, eqNum.
        api.updateEQData(4, 1000, -3.5, 0.707, 2, 1, 6, null);

        assertEquals(List.of(9), conn.seqs);
        byte[] f = conn.frames.get(0);
        assertEquals(64, f.length);
        assertArrayEquals(new byte[]{0x4B, 0x01, 9, 24, 0, 4, 0, 0}, Arrays.copyOf(f, 8));
        assertArrayEquals(WpCBBaseDataSender.computeFilter(2, 1000, 0.707, -3.5), Arrays.copyOfRange(f, 8, 28));
        // freq 1000, q 0.707*256=181, gain -3.5*256=-896, each low byte first; then type, offset, eqNum.
        assertArrayEquals(new byte[]{(byte) 0xE8, 3, (byte) 0xB5, 0, (byte) 0x80, (byte) 0xFC, 2, 1, 6},
                Arrays.copyOfRange(f, 28, 37));
    }

    /** A -6 dB high shelf keeps the lows at 0 dB and halves the top: read off the packed b0..b2, -a1, -a2 at DC and Nyquist. */
    @Test
    public void highShelfCutKeepsTheLowsAndHalvesTheTop() {
        ByteBuffer packed = ByteBuffer.wrap(WpCBBaseDataSender.computeFilter(3, 8000, 0.707, -6)).order(ByteOrder.LITTLE_ENDIAN);
        double[] c = new double[5];
        for (int i = 0; i < 5; i++) {
            c[i] = packed.getInt() / (double) (1 << 30);
        }
        // c[3] and c[4] are -a1 and -a2.
        assertEquals(1.0, (c[0] + c[1] + c[2]) / (1 - c[3] - c[4]), 0.01);
        assertEquals(0.501, (c[0] - c[1] + c[2]) / (1 + c[3] - c[4]), 0.01);
    }
}
