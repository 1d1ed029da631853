/*
 * Static helpers that turn byte arrays into strings for display or logging.
 */
package ota.internal;

public abstract class BytesUtil {

    /**
     * Drops zero bytes wherever they occur and casts every other byte straight to a char, so a
     * negative byte turns into a char at the top of the range.
     */
    public static String toAsciiString(byte[] array) {
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < array.length; ++i) {
            if (array[i] != 0) {
                stringBuffer.append((char) array[i]);
            }
        }
        return stringBuffer.toString();
    }

    /**
     * A comma follows every element, including the last.
     */
    public static String toByteListString(byte[] array) {
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < array.length; ++i) {
            stringBuffer.append(String.format("", Byte.valueOf(array[i])))
                    .append(",");
        }
        return stringBuffer.toString();
    }

}
