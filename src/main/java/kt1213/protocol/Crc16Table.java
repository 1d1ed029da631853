package kt1213.protocol;

/**
 * Lookup table for Kt1213Framer.calculateChecksum.
 * CRC-16/ARC: polynomial 0x8005 processed LSB first (reflected form 0xA001), initial value 0,
 * no final XOR, matching the right-shifting table loop in the framer.
 */
abstract class Crc16Table {

    private static final int POLYNOMIAL_REFLECTED = 0xA001;

    static final int[] TABLE = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            int crc = i;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ POLYNOMIAL_REFLECTED : crc >>> 1;
            }
            TABLE[i] = crc;
        }
    }
}
