/*
 * Checks that each of the four KT data senders answers a version read with onError once its
 * connection has been cleared first. One latch is shared by all four listeners, and onVersionRead
 * is left empty so that a success never counts toward it. The test passes only if four onError
 * calls arrive within five seconds.
 */
package com.melnemex.sdk.kt;

import static org.junit.Assert.assertTrue;

import com.melnemex.sdk.kt.h20.WpKT02H20DataSender;
import com.melnemex.sdk.kt.kt0210.WpKT0210DataSender;
import com.melnemex.sdk.kt.kt0230h.WpKT0230HDataSender;
import com.melnemex.sdk.kt.kt0231.WpKT0231DataSender;

import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The KT senders' version read, which the OTA page waits on for a KT's current version. */
public class WpKTVersionReadTest {

    /** A read queued after the device was let go answers with an error instead of never. */
    @Test
    public void versionReadWithoutADeviceEndsInAnError() throws Exception {
        // The count starts at four, one for each read queued below, and the await at the end
        // returns true only once it reaches zero.
        CountDownLatch errors = new CountDownLatch(4);
        // The connection is cleared before the read is queued, so the read finds no device to talk
        // to.
        WpKT0231DataSender.getInstance().clearConnection();
        WpKT0231DataSender.getInstance().readKTDeviceVersion(new WpKT0231DataSender.OnDeviceVersionReadListener() {
            @Override public void onVersionRead(String version) { }
            @Override public void onError(String error) { errors.countDown(); }
        });
        WpKT02H20DataSender.getInstance().clearConnection();
        WpKT02H20DataSender.getInstance().readKTDeviceVersion(new WpKT02H20DataSender.OnDeviceVersionReadListener() {
            @Override public void onVersionRead(String version) { }
            @Override public void onError(String error) { errors.countDown(); }
        });
        WpKT0230HDataSender.getInstance().clearConnection();
        WpKT0230HDataSender.getInstance().readKTDeviceVersion(new WpKT0230HDataSender.OnDeviceVersionReadListener() {
            @Override public void onVersionRead(String version) { }
            @Override public void onError(String error) { errors.countDown(); }
        });
        WpKT0210DataSender.getInstance().clearConnection();
        WpKT0210DataSender.getInstance().readKTDeviceVersion(new WpKT0210DataSender.OnDeviceVersionReadListener() {
            @Override public void onVersionRead(String version) { }
            @Override public void onError(String error) { errors.countDown(); }
        });
        // await returns false on timeout, so a sender that never calls back fails this assertion
        // instead of hanging the test.
        assertTrue("each sender answers", errors.await(5, TimeUnit.SECONDS));
    }
}
