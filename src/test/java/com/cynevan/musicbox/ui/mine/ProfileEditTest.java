/*
 * Edits each profile field through its own picker dialog on the profile screen, then checks that
 * the server record and the screen agree. For the avatar, it checks that an image from the gallery
 * or the camera is uploaded and becomes the user's avatar URL. profile() creates and signs in a
 * new user, waits for the Mine header, opens the profile from it and returns the tab through a
 * one-element array so the test can check the header later. The camera test also rebuilds the
 * profile from saved state before the photo result arrives.
 */
package com.cynevan.musicbox.ui.mine;

import static com.cynevan.musicbox.ui.mine.AccountSteps.app;
import static com.cynevan.musicbox.ui.mine.AccountSteps.follow;
import static com.cynevan.musicbox.ui.mine.AccountSteps.mineHeader;
import static com.cynevan.musicbox.ui.mine.AccountSteps.mineTab;
import static com.cynevan.musicbox.ui.mine.AccountSteps.signedIn;
import static com.cynevan.musicbox.ui.mine.AccountSteps.string;
import static hosts.Screen.tap;
import static hosts.Screen.tapText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.TabBarActivity;
import com.cynevan.musicbox.manager.UserManager;
import com.github.gzuliyujiang.wheelpicker.AddressPicker;
import com.github.gzuliyujiang.wheelpicker.DatePicker;
import com.github.gzuliyujiang.wheelpicker.SexPicker;
import com.github.gzuliyujiang.wheelpicker.widget.DateWheelLayout;
import com.github.gzuliyujiang.wheelpicker.widget.WheelView;
import com.kongzue.dialogx.dialogs.InputDialog;
import com.kongzue.dialogx.interfaces.BaseDialog;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import hosts.CloudServer;
import hosts.Screen;

/** The profile screen edits name, gender, birthday, region and avatar, and the cloud keeps them. */
@RunWith(RobolectricTestRunner.class)
public class ProfileEditTest {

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

    /** The profile of a new signed-in user, opened from the Mine tab's header. */
    private static MinePersonalActivity profile(String name, TabBarActivity[] tabsOut) {
        server.createUser(name + "@example.org", "secret12");
        signedIn(name + "@example.org", "secret12");
        TabBarActivity tabs = mineTab();
        assertTrue(Screen.waitFor(() -> name.equals(mineHeader(tabs)), 5000));
        // The one-element array carries the tab back to the caller alongside the returned profile.
        tabsOut[0] = tabs;
        tap(tabs, R.id.user_info_section);
        return follow(MinePersonalActivity.class);
    }

    /**
     * Returns the first position whose formatted item text equals the name, and fails if there is
     * none.
     */
    private static int position(WheelView wheel, String name) {
        for (int i = 0; i < wheel.getData().size(); i++) {
            if (name.equals(wheel.formatItem(i))) {
                return i;
            }
        }
        throw new AssertionError(name + " not on the wheel");
    }

    /**
     * Needs an exact match with one text in the window; a substring does not count.
     */
    private static boolean shows(Activity a, String text) {
        return Screen.texts(a.getWindow().getDecorView()).contains(text);
    }

    @Test
    public void userEditsNameGenderBirthdayRegionAndAvatar() throws Exception {
        TabBarActivity[] tabs = new TabBarActivity[1];
        MinePersonalActivity profile = profile("rosa", tabs);
        CloudServer.User rosa = server.user("rosa@example.org");
        View root = profile.getWindow().getDecorView();

        tapText(root, string(R.string.mine_personal_nick));
        // The nickname input is found among BaseDialog's running dialogs, not through
        // ShadowDialog. Its text is set directly on the input field.
        for (BaseDialog d : BaseDialog.getRunningDialogList()) {
            if (d instanceof InputDialog) {
                ((InputDialog) d).getDialogImpl().txtInput.setText("Rosa M");
            }
        }
        // The confirm button is tapped by its label.
        tapText(root, "修改");
        assertTrue(Screen.waitFor(() -> "Rosa M".equals(rosa.nickname), 5000));
        // The new nickname must reach both the server record and the Mine tab header.
        assertTrue(Screen.waitFor(() -> "Rosa M".equals(mineHeader(tabs[0])), 5000));

        tapText(root, string(R.string.mine_personal_sex));
        SexPicker sex = (SexPicker) ShadowDialog.getLatestDialog();
        // Selecting wheel position 1 is expected to store "2" as the server's sex value.
        sex.getWheelView().selectPosition(1);
        sex.getOkView().performClick();
        assertTrue(Screen.waitFor(() -> "2".equals(rosa.sex), 5000));
        // The row shows the picker's item until the cloud's reply rewrites it.
        assertTrue(Screen.waitFor(() -> shows(profile, string(R.string.mine_information_female)), 5000));

        tapText(root, string(R.string.mine_personal_birthday));
        DateWheelLayout date = ((DatePicker) ShadowDialog.getLatestDialog()).getWheelLayout();
        // indexOf finds the wheel position that holds 1990, 5 and 7. The server receives
        // "1990-5-7", with no zero padding.
        date.getYearWheelView().selectPosition(date.getYearWheelView().getData().indexOf(1990));
        date.getMonthWheelView().selectPosition(date.getMonthWheelView().getData().indexOf(5));
        date.getDayWheelView().selectPosition(date.getDayWheelView().getData().indexOf(7));
        ((DatePicker) ShadowDialog.getLatestDialog()).getOkView().performClick();
        assertTrue(Screen.waitFor(() -> "1990-5-7".equals(rosa.birthday), 5000));
        assertTrue(shows(profile, "1990-5-7"));

        tapText(root, string(R.string.mine_personal_address));
        AddressPicker region = (AddressPicker) ShadowDialog.getLatestDialog();
        // Wheel positions are found by the region names. The server keeps province and city as
        // separate values, and the row shows them joined with no separator.
        region.getFirstWheelView().selectPosition(position(region.getFirstWheelView(), "浙江省"));
        region.getSecondWheelView().selectPosition(position(region.getSecondWheelView(), "杭州市"));
        region.getOkView().performClick();
        assertTrue(Screen.waitFor(() -> "浙江省".equals(rosa.province) && "杭州市".equals(rosa.city), 5000));
        assertTrue(shows(profile, "浙江省杭州市"));

        // The avatar comes from the gallery.
        File photo = new File(app().getCacheDir(), "holiday.jpg");
        // Any bytes will do as the photo; the checks only need an upload to yield an avatar URL.
        byte[] bytes = "holiday photo".getBytes(StandardCharsets.UTF_8);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(bytes);
        }
        tap(profile, R.id.personal_avatar);
        tapText(root, string(R.string.mine_picture_gallery));
        // The gallery option starts a GET_CONTENT request for a result. The file's Uri is
        // delivered back as that result's data.
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertTrue(Screen.waitFor(() -> rosa.avatarUrl != null, 10000));
        // The avatar URL points into the server's /files area with the avatar- prefix.
        assertTrue(rosa.avatarUrl.startsWith(server.baseUrl() + "/files/avatar-"));
        // The user that UserManager holds locally must end up with the same avatar URL.
        assertTrue(Screen.waitFor(() -> rosa.avatarUrl.equals(UserManager.getInstance().getUser().data.avatar), 5000));
    }

    @Test
    public void avatarFromTheCamera() {
        MinePersonalActivity profile = profile("sven", new TabBarActivity[1]);
        CloudServer.User sven = server.user("sven@example.org");
        // The camera permission is granted before the tap, so the capture intent can be started.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);

        tap(profile, R.id.personal_avatar);
        tapText(profile.getWindow().getDecorView(), string(R.string.mine_picture_camera));
        Intent camera = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera writes its photo where the app asked.
        Uri target = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        byte[] shot = "camera shot".getBytes(StandardCharsets.UTF_8);
        // Registering a stream at the requested output Uri makes reads of that Uri return the
        // shot's bytes.
        shadowOf(app().getContentResolver()).registerInputStream(target, new ByteArrayInputStream(shot));
        // The profile is recreated while the camera is open (the phone was turned); the photo reaches the new one.
        Bundle state = new Bundle();
        // The saved state is passed to the rebuilt profile. The result arrives with null data, so
        // the new instance can only find the output Uri through that state.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(profile, state);
        profile = Robolectric.buildActivity(MinePersonalActivity.class, profile.getIntent()).setup(state).get();
        shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null);
        assertTrue(Screen.waitFor(() -> sven.avatarUrl != null, 10000));
        assertTrue(Screen.waitFor(() -> sven.avatarUrl.equals(UserManager.getInstance().getUser().data.avatar), 5000));
    }
}
