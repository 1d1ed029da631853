package ota.internal;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Parser for an OTA firmware image.
 *
 * <p>The file layout is:
 * <pre>
 *   Offset 4: magic (must be 0x40565053)
 *   Offset 8: read but not used
 *   Offset 12: header word (upper 24 bits must be 0x4F414D)
 *   Offset 16: read but not used
 *   Offset 20: address of the first zero-terminated string (low 24 bits are the offset)
 *   Offset 24: address of the second zero-terminated string (same encoding)
 *   Offset 28: number of sections
 *   Offset 32 + 16 * i: section descriptors, each 16 bytes:
 *     [0..3]   name bytes (read but not stored)
 *     [4..7]   address (low 24 bits are the data offset in the image)
 *     [8..11]  data length
 *     [12..15] read but not used
 * </pre>
 */
public final class FirmwareImage {

    /** Raw image bytes. */
    public byte[] data;
    /** Address of the first zero-terminated string in {@link #data} (read from offset 20). */
    public int firstStringOffset;

    /** Parsed section descriptors. {@code sections[i]} is populated for {@code i < sectionCount}. */
    public TransferBlock[] sections;
    /** Number of entries in {@link #sections}. */
    public int sectionCount;
    /** Header word read from offset 12. */
    public int headerWord;

    /** Address of the second zero-terminated string in {@link #data} (read from offset 24). */
    public int secondStringOffset;

    /**
     * Parse {@code rawData}. Populates the fields of this object.
     *
     * <p>Minimum file size: 4096 bytes. The magic number at offset 4 must be {@code 0x40565053}
     * and the header word at offset 12 must satisfy {@code (word & 0xFFFFFF00) == 0x4F414D00}.
     *
     * @return 0 on success, -1 on any parse error
     */
    public final int parse(byte[] rawData) {
        // 4096 bytes covers every fixed header field up to offset 31, so the header reads below
        // need no bounds checks of their own.
        if (rawData.length < 4096) {
            return -1;
        }
        // Assigned before validation, so after a failed parse this field still refers to rawData.
        this.data = rawData;

        // Validate magic at offset 4
        if (Packet.readIntLE(data, 4) != 0x40565053) {
            return -1;
        }

        // Offset 8: read but not stored
        Packet.readIntLE(data, 8);

        // Offset 12: header word — upper 24 bits must match, low byte is ignored
        this.headerWord = Packet.readIntLE(data, 12);
        if ((headerWord & 0xFFFFFF00) != 0x4F414D00) {
            return -1;
        }

        // Offset 16: read but not used
        Packet.readIntLE(data, 16);

        // Offsets 20 and 24: string addresses (low 24 bits are the offset)
        this.firstStringOffset = Packet.readIntLE(data, 20);
        this.secondStringOffset = Packet.readIntLE(data, 24);

        // Offset 28: section count
        this.sectionCount = Packet.readIntLE(data, 28);
        // Keeps the descriptor table inside the image. A 4096-byte file allows at most (4096 - 32)
        // / 16 = 254 sections.
        if (sectionCount < 0 || sectionCount > (data.length - 32) / 16) {
            return -1;
        }
        this.sections = new TransferBlock[sectionCount];

        try {
            for (int i = 0; i < sectionCount; i++) {
                TransferBlock section = new TransferBlock();

                // [0..3] name bytes — converted but not stored
                byte[] nameBytes = Arrays.copyOfRange(data, i * 16 + 32, i * 16 + 36);
                nameBytes.toString().replaceAll("\0", "");

                // [4..7] address
                section.address = Packet.readIntLE(data, i * 16 + 36);

                // [8..11] data length
                int len = Packet.readIntLE(data, i * 16 + 40);
                section.length = len;

                // [12..15] read but not stored
                Packet.readIntLE(data, i * 16 + 44);

                // With a zero or negative length, section.data stays unset.
                if (len > 0) {
                    // Only the low 24 bits locate the data, so offsets range from 0 to 0xFFFFFF.
                    int addr = section.address & 0xFFFFFF;
                    // Comparing against length minus len avoids int overflow in addr + len. For
                    // example, addr 4000 with len 200 in a 4096-byte image fails.
                    if (addr > data.length - len) {
                        return -1;
                    }
                    section.data = Arrays.copyOfRange(data, addr, addr + len);
                }

                sections[i] = section;
            }
        } catch (Exception e) {
            return -1;
        }

        // Read the first zero-terminated string (result is not kept)
        ArrayList<Byte> chars = new ArrayList<>();
        int pos = firstStringOffset & 0xFFFFFF;
        // The scan stops at the first zero byte or at the end of the image.
        for (; pos < data.length && data[pos] != 0; pos++) {
            chars.add(data[pos]);
        }
        // A string with no terminator inside the image fails the whole parse.
        if (pos >= data.length) {
            return -1;
        }
        chars.toArray().toString();

        // Read the second zero-terminated string (result is not kept)
        chars.clear();
        pos = secondStringOffset & 0xFFFFFF;
        for (; pos < data.length && data[pos] != 0; pos++) {
            chars.add(data[pos]);
        }
        if (pos >= data.length) {
            return -1;
        }
        chars.toArray().toString();

        return 0;
    }
}
