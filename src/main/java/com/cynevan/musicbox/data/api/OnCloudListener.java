/*
 * Callback for cloud calls: parsed data of type T, or an error code and message.
 */
package com.cynevan.musicbox.data.api;

public interface OnCloudListener<T> {
    void onCloudResponse(T data);
    void onCloudError(int code, String msg);
}
