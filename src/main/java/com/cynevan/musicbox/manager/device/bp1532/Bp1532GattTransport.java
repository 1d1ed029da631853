/*
 * Adapts a BLE manager to the SDK's BP1532 transport interface. Outgoing blue and red channel
 * writes go straight to the manager's writeChannel, with a boolean telling the channels apart, and
 * incoming notification bytes arrive through onChannelData. Each channel has its own
 * FrameReassembler, so fragmented or merged notifications are stitched into whole frames per
 * channel. Each frame then goes to the registered listener on rxExecutor instead of the calling
 * thread. onDisconnected empties both buffers, so a partial frame is never joined to bytes
 * arriving after a disconnect.
 */
package com.cynevan.musicbox.manager.device.bp1532;

import com.melnemex.sdk.bp1532.WpBP1532PacketListener;
import com.melnemex.sdk.bp1532.WpBP1532Transport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

public class Bp1532GattTransport implements WpBP1532Transport {

    private final Bp1532BleManager bleManager;
    private final Executor rxExecutor;
    /**
     * There is one reassembler per channel because blue and red bytes may interleave, and a shared
     * buffer would mix them.
     */
    private final FrameReassembler blueReassembler = new FrameReassembler();
    private final FrameReassembler redReassembler = new FrameReassembler();
    /**
     * This field is volatile because it is written by wpSetPacketListener and read on the receive
     * path and inside executor tasks.
     */
    private volatile WpBP1532PacketListener packetListener;

    public Bp1532GattTransport(Bp1532BleManager bleManager, Executor rxExecutor) {
        this.bleManager = bleManager;
        this.rxExecutor = rxExecutor;
    }

    @Override
    public boolean wpSendBlue(byte[] data) {
        // false selects the blue channel in writeChannel and true selects red.
        return bleManager.writeChannel(false, data);
    }

    @Override
    public boolean wpSendRed(byte[] data) {
        return bleManager.writeChannel(true, data);
    }

    @Override
    public void wpSetPacketListener(WpBP1532PacketListener listener) {
        this.packetListener = listener;
    }

    /**
     * Frames are cut synchronously under the reassembler's lock and then delivered asynchronously.
     * If no listener is set, the frames of this batch are dropped, and their bytes have already
     * left the buffer.
     */
    void onChannelData(byte[] value, boolean redChannel) {
        List<byte[]> frames = (redChannel ? redReassembler : blueReassembler).feed(value);
        for (byte[] frame : frames) {
            if (packetListener == null) {
                return;
            }
            rxExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // The listener is read again at run time, so one cleared after the task was
                    // queued receives nothing.
                    WpBP1532PacketListener l = packetListener;
                    if (l != null) {
                        l.onBp1532Packet(frame, redChannel);
                    }
                }
            });
        }
    }

    void onDisconnected() {
        blueReassembler.reset();
        redReassembler.reset();
    }

    /**
     * Cuts frames out of a byte stream. A frame is 0x55 0xAA, one byte, a length byte N, N data
     * bytes, then two trailer bytes ending in 0xFE, for N+6 bytes in all. A frame whose 0xFE comes
     * one byte early (N+5 bytes) is also accepted. N must be at least 1 and a frame at most 128
     * bytes.
     */
    static final class FrameReassembler {

        private static final int SYNC = 0x55;
        private static final int START = 0xAA;
        private static final int END = 0xFE;
        private static final int HEADER_LEN = 4;
        private static final int TRAILER_LEN = 2;
        private static final int MAX_FRAME_TOTAL = 128;
        private static final int MAX_BUFFER = 1024;

        private byte[] buf = new byte[256];
        private int size = 0;

        synchronized void reset() {
            size = 0;
        }

        /**
         * This method is synchronized because reset can be called from the disconnect path while
         * another thread is feeding bytes.
         */
        synchronized List<byte[]> feed(byte[] data) {
            List<byte[]> frames = new ArrayList<>();
            if (data == null || data.length == 0) {
                return frames;
            }
            append(data);
            while (true) {
                int headerIndex = findHeader();
                if (headerIndex < 0) {
                    // When no header is found, a trailing 0x55 is kept because it may be the first
                    // half of a header split across notifications, and all other bytes are
                    // discarded.
                    if (size > 0) {
                        int last = toUnsigned(buf[size - 1]);
                        if (last == SYNC) {
                            buf[0] = buf[size - 1];
                            size = 1;
                        } else {
                            size = 0;
                        }
                    } else {
                        size = 0;
                    }
                    return frames;
                }
                if (headerIndex > 0) {
                    drop(headerIndex);
                }
                if (size < HEADER_LEN) {
                    return frames;
                }
                // A length byte of 3 gives a frameTotal of 9 and a minEnd of 8.
                int dataLen = toUnsigned(buf[3]);
                int frameTotal = HEADER_LEN + dataLen + TRAILER_LEN;
                if (dataLen < 1 || frameTotal > MAX_FRAME_TOTAL) {
                    // Only the 0x55 is dropped, so the search resumes one byte later in case a
                    // real header starts inside the rejected bytes.
                    drop(1);
                    continue;
                }
                int minEnd = HEADER_LEN + dataLen + TRAILER_LEN - 1;
                if (size >= frameTotal) {
                    // With N=3, the full form has 0xFE at index 8 and the short form at index 7;
                    // the full form is checked first.
                    if (toUnsigned(buf[frameTotal - 1]) == END) {
                        frames.add(copyFrame(frameTotal));
                        drop(frameTotal);
                        continue;
                    }
                    if (toUnsigned(buf[HEADER_LEN + dataLen]) == END) {
                        frames.add(copyFrame(minEnd));
                        drop(minEnd);
                        continue;
                    }
                    // Neither position holds 0xFE, so the header is treated as false and the
                    // search skips one byte.
                    drop(1);
                    continue;
                }
                // There are too few bytes for the full form, so only the short form can be
                // complete; otherwise the method waits for more data.
                if (size >= minEnd) {
                    if (toUnsigned(buf[HEADER_LEN + dataLen]) == END) {
                        frames.add(copyFrame(minEnd));
                        drop(minEnd);
                        continue;
                    }
                    return frames;
                }
                // Fewer bytes than the shortest frame are held, so the bytes stay buffered for the
                // next feed.
                return frames;
            }
        }

        private void append(byte[] data) {
            // The buffer doubles when possible, so 200 held bytes plus 100 new ones grow a
            // 256-byte buffer to 512.
            if (size + data.length > buf.length) {
                int newLen = Math.max(buf.length * 2, size + data.length);
                // Past 1024 bytes the held bytes are discarded and the buffer goes back to 256
                // bytes.
                if (newLen > MAX_BUFFER || size + data.length > MAX_BUFFER) {
                    size = 0;
                    newLen = 256;
                }
                buf = Arrays.copyOf(buf, newLen);
            }
            System.arraycopy(data, 0, buf, size, data.length);
            size += data.length;
        }

        private int findHeader() {
            // The loop stops one byte short of size so that buf[i + 1] is always a held byte.
            for (int i = 0; i + 1 < size; i++) {
                if (toUnsigned(buf[i]) == SYNC && toUnsigned(buf[i + 1]) == START) {
                    return i;
                }
            }
            return -1;
        }

        private byte[] copyFrame(int len) {
            return Arrays.copyOfRange(buf, 0, len);
        }

        private void drop(int n) {
            // The remaining bytes shift to the front; callers only pass n up to size.
            System.arraycopy(buf, n, buf, 0, size - n);
            size -= n;
        }

        private static int toUnsigned(byte value) {
            // Masking lets 0xAA and 0xFE compare as positive ints instead of negative bytes.
            return value & 0xFF;
        }
    }
}
