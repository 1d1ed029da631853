package ota.internal;

/**
 * State of the transfer running over a {@link UsbOtaSession}. Once {@link #error} is set (by the
 * time-out handler, a detach or a release) the transfer stops at its next step.
 */
public final class OtaState {
    public volatile String error;
}
