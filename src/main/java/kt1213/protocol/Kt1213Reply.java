package kt1213.protocol;

/**
 * KT-style reply: status byte + variable-length data.
 */
public final class Kt1213Reply {
    /**
     * Third byte after an optional 'K' prefix. data may be empty.
     */
    public int status;
    public byte[] data;
}
