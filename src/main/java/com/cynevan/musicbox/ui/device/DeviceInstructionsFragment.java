/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package com.cynevan.musicbox.ui.device;

public class DeviceInstructionsFragment {
}
