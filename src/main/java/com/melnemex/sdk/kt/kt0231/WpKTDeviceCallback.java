/*
 * Callback contract for read results with data and for write results, each tagged by id and state.
 */
package com.melnemex.sdk.kt.kt0231;

public interface WpKTDeviceCallback {
    void wpOnReadResult(int id, int state, byte[] data);

    void wpOnWriteResult(int id, int state);
}
