package ota.internal;

import java.util.Arrays;

/** Bulk transfers over the data interface of a {@link UsbSession}. */
public final class UsbTransfer {
    public final UsbSession session;

    public UsbTransfer(UsbSession session) {
        this.session = session;
    }

    /** Sends {@code data} in one bulk OUT transfer; true when all of it went out. */
    public boolean write(byte[] data, int timeout) {
        return session.connection.bulkTransfer(session.outEndpoint, data, data.length, timeout) == data.length;
    }

    /** One bulk IN transfer of at most {@code size} bytes; an empty buffer when nothing came. */
    public ReadBuffer read(int size, int timeout) {
        ReadBuffer readBuffer = new ReadBuffer();
        byte[] buffer = new byte[size];
        int count = session.connection.bulkTransfer(session.inEndpoint, buffer, size, timeout);
        if (count > 0) {
            readBuffer.data = Arrays.copyOf(buffer, count);
            readBuffer.length = count;
        }
        return readBuffer;
    }
}
