/*
 * Approves or cancels another client's QR login from this signed-in phone, with the QR code
 * supplied through the album picker. A DisplayClient acts as the other client: requestQr() asks
 * the server for a login scene, and next(type) waits for the named event sent to it. The scanner
 * is opened from the Mine tab's title bar, a generated QR image is returned from the picker, and
 * the test follows the events while checking the server's scene state. The codes used here carry
 * the scene as a bare id, as JSON with a sceneId field and as a URL with a sceneId query
 * parameter.
 */
package com.cynevan.musicbox.ui.mine;

import static com.cynevan.musicbox.ui.mine.AccountSteps.app;
import static com.cynevan.musicbox.ui.mine.AccountSteps.follow;
import static com.cynevan.musicbox.ui.mine.AccountSteps.mineTab;
import static com.cynevan.musicbox.ui.mine.AccountSteps.qrImage;
import static com.cynevan.musicbox.ui.mine.AccountSteps.signedIn;
import static com.cynevan.musicbox.ui.mine.AccountSteps.string;
import static hosts.Screen.tap;
import static com.cynevan.musicbox.ui.mine.AccountSteps.toastShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.TextView;

import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.TabBarActivity;
import com.google.gson.JsonObject;
import com.hjq.bar.TitleBar;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import hosts.CloudServer;
import hosts.Screen;

/**
 * This phone, signed in, scans another client's login QR from an album image (the camera gives
 * no frames under Robolectric) and approves or cancels it, against the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class QRCodeScanActivityTest {

    private static CloudServer server;

    @BeforeClass
    public static void startCloud() throws Exception {
        server = new CloudServer();
        server.start();
    }

    @AfterClass
    public static void stopCloud() throws Exception {
        server.shutdown();
    }

    @Before
    public void loggedOut() {
        AccountSteps.loggedOut();
    }

    /**
     * Picks an album image: the picker the screen opened returns a gallery Uri whose picture the
     * content resolver hands out as a stream.
     */
    private static void pickFromAlbum(QRCodeScanActivity scan, Bitmap picture) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The picture is encoded as PNG, so the quality argument has no effect on the bytes.
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Each call gets a fresh Uri, so every pick has its own stream from the start.
        Uri uri = Uri.parse("content://album.test/picture/" + System.nanoTime());
        shadowOf(app().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        tap(scan, R.id.tv_scan_album);
        Intent picker = shadowOf(scan).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(scan).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        // The short pause lets the screen take in the picked image before the test goes on.
        Screen.settle(200);
    }

    /** From the Mine tab's scan icon, past the camera notice (refused: the album needs no camera). */
    private static QRCodeScanActivity openScanner() {
        TabBarActivity tabs = mineTab();
        // The title bar's right view is the scan entry.
        tap(((TitleBar) tabs.findViewById(R.id.titlebar)).getRightView());
        QRCodeScanActivity scan = follow(QRCodeScanActivity.class);
        Dialog notice = ShadowDialog.getLatestDialog();
        // The notice's second button refuses the camera, which album picks do not need.
        tap(notice.findViewById(R.id.general_dialog_secound_btn));
        return scan;
    }

    /** The confirmation the screen shows once the cloud has taken the scan. */
    private static Dialog confirmDialog() {
        // Polls until the latest dialog is showing with the confirm title. Checking isShowing
        // keeps an older dialog from being taken.
        assertTrue(Screen.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView title = d == null ? null : d.findViewById(R.id.general_dialog_title);
            return title != null && d.isShowing() && string(R.string.scan_confirm_title).contentEquals(title.getText());
        }, 10000));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void scannedQrFromTheAlbumIsApprovedAndLogsTheOtherClientIn() throws Exception {
        CloudServer.User rita = server.createUser("rita@example.org", "secret12");
        signedIn("rita@example.org", "secret12");
        try (DisplayClient display = new DisplayClient(server.baseUrl())) {
            String sceneId = display.requestQr();
            QRCodeScanActivity scan = openScanner();

            pickFromAlbum(scan, qrImage(sceneId));
            // The other client hears that the code was scanned before the phone confirms anything.
            display.next("LOGIN_SCAN_START");
            // The confirmation's first button approves the login.
            tap(confirmDialog().findViewById(R.id.general_dialog_first_btn));

            JsonObject success = display.next("LOGIN_SCAN_SUCCESS");
            JsonObject user = success.getAsJsonObject("data").getAsJsonObject("userInfo");
            // The other client receives rita's id as a string, along with a fresh token that the
            // server maps back to rita.
            assertEquals(String.valueOf(rita.id), user.get("UserId").getAsString());
            assertEquals(rita.id, server.userOfToken(user.get("LoginAccessToken").getAsString()).id);
            assertTrue(toastShows(string(R.string.scan_authorize_success)));
            assertTrue(Screen.waitFor(scan::isFinishing, 5000));
        }
    }

    @Test
    public void scannerCancelsRejectsExpiredCodesAndImagesWithoutOne() throws Exception {
        server.createUser("sam@example.org", "secret12");
        signedIn("sam@example.org", "secret12");
        try (DisplayClient display = new DisplayClient(server.baseUrl())) {
            QRCodeScanActivity scan = openScanner();

            // A picture without a QR code.
            pickFromAlbum(scan, Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
            // An image with no QR code only produces a toast, and the screen stays open.
            assertTrue(toastShows(string(R.string.scan_no_qrcode)));

            // An expired code: the cloud refuses the scan and the screen stays.
            server.setQrExpiryMillis(300);
            String expired = display.requestQr();
            display.next("LOGIN_QRCODE_EXPIRE");
            server.setQrExpiryMillis(120_000);
            pickFromAlbum(scan, qrImage("{\"sceneId\":\"" + expired + "\"}"));
            assertTrue(toastShows(string(R.string.scan_authorize_failed) + ": QR code expired"));
            // The server keeps the scene marked as expired after the refused scan.
            assertEquals("expired", server.sceneState(expired));

            // Cancelled on the confirmation: the display hears it and the screen closes.
            String sceneId = display.requestQr();
            pickFromAlbum(scan, qrImage("https://app.example/login?sceneId=" + sceneId));
            // The confirmation's second button cancels. The other client is told, and the scene is
            // marked as cancelled.
            tap(confirmDialog().findViewById(R.id.general_dialog_secound_btn));
            display.next("LOGIN_SCAN_CANCEL");
            assertEquals("cancelled", server.sceneState(sceneId));
            assertTrue(Screen.waitFor(scan::isFinishing, 5000));
        }
    }
}
