package com.cynevan.musicbox.ui.device.adapter;

import com.cynevan.musicbox.manager.device.cb.MBDataCallbackImpl;

/**
 * The no-op device data callback under the name the device screens use; override only the
 * callbacks needed.
 */
public class MBDataCallbackAdapter extends MBDataCallbackImpl {
}
