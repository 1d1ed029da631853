/*
 * Result codes: zero means success, and negative values mean failure or no connection.
 */
package com.melnemex.sdk.kt.kt0210;

class WpKTConstants {
    public static final int RESULT_OK = 0;
    public static final int RESULT_FAILED = -1;
    public static final int RESULT_NOT_CONNECTED = -2;
}
