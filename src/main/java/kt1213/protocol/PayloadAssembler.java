package kt1213.protocol;

import java.io.ByteArrayOutputStream;

/**
 * Reassembles fragmented read responses into a complete payload.
 */
public final class PayloadAssembler {

    /**
     * Set expectedSize and a fresh buffer before the first append. After completion buffer is
     * null, and later appends return null.
     */
    public int expectedSize;
    public ByteArrayOutputStream buffer;

    /**
     * Appends incoming bytes. Returns the complete payload once enough bytes
     * have arrived, or null if more are still needed.
     */
    public final byte[] append(byte[] incoming) {
        if (buffer == null || incoming == null || incoming.length == 0) return null;
        int remaining = expectedSize - buffer.size();
        // Bytes beyond expectedSize are dropped.
        buffer.write(incoming, 0, Math.min(incoming.length, remaining));
        if (buffer.size() >= expectedSize) {
            byte[] result = buffer.toByteArray();
            buffer = null;
            return result;
        }
        return null;
    }
}
