/*
 * Exercises the comment thread and report screens of a shared EQ under Robolectric, with a local
 * cloud server and a simulated USB DAC attached through the configured shadows. Shares are seeded
 * straight into the server's EQ routes, while comments are posted through the app's own CloudEQAPI
 * client as a signed-in user; a second user then drives the UI. Results are checked by polling the
 * server's stored comments, likes and reports. Because the server is static and shared across
 * tests, a test that swaps a route reinstalls the normal EQ routes when done.
 */
package com.cynevan.musicbox.ui.device;

import static com.cynevan.musicbox.ui.device.DacEqSteps.*;
import static com.cynevan.musicbox.ui.device.DeviceSteps.signedIn;
import static com.cynevan.musicbox.ui.device.DeviceSteps.string;
import static hosts.Screen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.ReportEQActivity;
import com.cynevan.musicbox.data.api.CloudEQAPI;
import com.cynevan.musicbox.data.api.OnCloudListener;
import com.cynevan.musicbox.ui.device.model.AddCommentRes;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import hosts.CbDevice;
import hosts.CloudServer;
import hosts.CommentBoard;
import hosts.EqRoutes;
import hosts.OtaConnectionShadow;
import hosts.Screen;
import hosts.UsbDevices;
import hosts.UsbManagerShadow;

/** Comment threads and reports of a shared EQ, reached from the community list. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {OtaConnectionShadow.class, UsbManagerShadow.class})
public class DacEqCommentsTest {

    // One server for the whole class, so route changes persist into later tests unless undone.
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
    public void unplugged() {
        fresh();
    }

    @After
    public void close() {
        closeAll();
    }

    /** A comment posted by the signed-in user (through the app's cloud client); returns its id. */
    private static int comment(int eqId, String batchId, int parentId, String content) {
        // One-element array so the anonymous listener can write back; 0 means no answer yet.
        int[] id = {0};
        // A null batch and parent 0 post a top-level comment; replies pass the top comment's batch
        // id and id.
        CloudEQAPI.getInstance().addComment(false, eqId, batchId, parentId, content, new OnCloudListener<AddCommentRes>() {
            @Override
            public void onCloudResponse(AddCommentRes res) {
                id[0] = res.getData().getId();
            }

            @Override
            public void onCloudError(int code, String msg) {
                // An error stores -1, which also ends the wait, so callers get -1 rather than a
                // failure.
                id[0] = -1;
            }
        });
        // Blocks until either callback has run.
        await("comment posted", () -> id[0] != 0);
        return id[0];
    }

    private static View replyBox() {
        // Robolectric's application shadow tracks the latest popup window; the reply box is
        // expected to be it.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Fails the test if no popup exists or it is no longer showing.
        assertTrue("reply box shown", popup != null && popup.isShowing());
        return popup.getContentView();
    }

    private static void send(String text) {
        View box = replyBox();
        ((EditText) box.findViewById(R.id.et_reply_content)).setText(text);
        tap(box.findViewById(R.id.tv_send));
    }

    /** A thread shows 3 replies then more; the user likes and reports another's comment, comments, replies and deletes their own. */
    @Test
    public void commentThreadIsWorked() {
        // The author only owns the share; the two other users comment and browse.
        CloudServer.User author = server.createUser("author51@example.org", "secret12");
        CbDevice dac = UsbDevices.attach(11);
        EqRoutes.Share talk = EqRoutes.of(server).addShare(author, false, dac.productId(), dac.vendorId(), "Talk", "", 1);
        signedIn(server, "critic51@example.org");
        // Posted as critic51, so replies show as "@critic51 Reply n".
        int top = comment(talk.id, null, 0, "Love the bass");
        // Replies join the top comment's batch, read back from the server.
        String batch = EqRoutes.of(server).comments(false, talk.id).get(0).batchId;
        for (int i = 1; i <= 5; i++) {
            comment(talk.id, batch, top, "Reply " + i);
        }
        // From here fan51 is the actor whose likes, reports and comments are checked.
        signedIn(server, "fan51@example.org");
        CloudServer.User fan = server.user("fan51@example.org");
        Activity eqTab = eqTab(dac);
        View online = page(eqTab, R.string.device_eq_class_online, R.id.recycler_view_eq_online);
        tapInCard(online, "Talk", R.id.share_eq_comment_operation);
        Activity thread = follow(EQCommentListActivity.class);
        RecyclerView list = thread.findViewById(R.id.recycler_view);

        // The comment, its first 3 replies and the "more" row; then all 5 replies.
        waitText(list, "@critic51 Reply 3");
        assertEquals(5, list.getAdapter().getItemCount());
        tapText(list, string(R.string.comment_load_more));
        waitText(list, "@critic51 Reply 5");
        assertEquals(7, list.getAdapter().getItemCount());

        // The server's first comment on the share is the top comment; it is held and polled below
        // as likes and reports arrive.
        CommentBoard.Comment critic = EqRoutes.of(server).comments(false, talk.id).get(0);
        tapInCard(list, "Love the bass", R.id.btn_like);
        // likedBy is keyed by user id, so the fan's id must appear.
        await("comment liked", () -> critic.likedBy.containsKey(fan.id));
        tapInCard(list, "Love the bass", R.id.btn_report);
        await("comment reported", () -> critic.reports.size() == 1);

        tap(thread, R.id.tv_comment_input);
        send("Nice curve");
        await("comment added", () -> texts(talk).contains("Nice curve"));
        tapInCard(list, "Love the bass", R.id.btn_reply);
        send("Agreed");
        await("reply added", () -> texts(talk).contains("Agreed"));
        // find throws an AssertionError when no comment matches.
        CommentBoard.Comment agreed = find(talk, "Agreed");
        // The reply hangs under the critic's top comment and belongs to the signed-in fan.
        assertEquals(critic.id, agreed.parentId);
        assertEquals(fan.id, agreed.userId);

        tapInCard(list, "Nice curve", R.id.btn_delete);
        // Deleting needs the confirm button of the dialog opened by the delete tap.
        Screen.tapText(dialog().getWindow().getDecorView(), string(R.string.comment_confirm));
        await("comment deleted", () -> !texts(talk).contains("Nice curve"));
    }

    /** Another user's shared EQ is reported with a reason and a description; short descriptions are not sent. */
    @Test
    public void sharedEqIsReported() {
        CloudServer.User author = server.createUser("author52@example.org", "secret12");
        CbDevice dac = UsbDevices.attach(11);
        // A share by another user, with a single gain of 9.
        EqRoutes.Share noise = EqRoutes.of(server).addShare(author, false, dac.productId(), dac.vendorId(), "Noise", "", 9);
        signedIn(server, "fan52@example.org");
        Activity eqTab = eqTab(dac);
        View online = page(eqTab, R.string.device_eq_class_online, R.id.recycler_view_eq_online);
        tapInCard(online, "Noise", R.id.share_eq_report_operation);
        Activity report = follow(ReportEQActivity.class);

        // "Spam" is the reason expected to be sent as type "1".
        tapText(report, "Spam");
        EditText why = report.findViewById(R.id.report_reason_description);
        why.setText("too short");
        // "too short" leaves submit disabled; the longer description enables it.
        assertFalse(report.findViewById(R.id.report_submit_btn).isEnabled());
        why.setText("This share only advertises a shop");
        tap(report, R.id.report_submit_btn);
        await("reported", () -> noise.reports.size() == 1);
        assertEquals("1", noise.reports.get(0).type);
        assertEquals("This share only advertises a shop", noise.reports.get(0).content);
        waitText(report, string(R.string.report_success));

        // A report the server refuses says it failed.
        server.route("/v3/eq/addShareEqReport", true, call -> CloudServer.fail(call, EqRoutes.EQ_NOT_FOUND, "分享不存在", "Share not found"));
        try {
            tap(report, R.id.report_submit_btn);
            waitText(report, string(R.string.report_error));
        } finally {
            // Restores the normal routes even when the wait fails, because the server outlives
            // this test.
            EqRoutes.install(server);
        }
    }

    // Contents of every comment the server holds for the share, in the server's order.
    private static List<String> texts(EqRoutes.Share share) {
        List<String> out = new java.util.ArrayList<>();
        for (CommentBoard.Comment c : EqRoutes.of(server).comments(false, share.id)) {
            out.add(c.content);
        }
        return out;
    }

    // First comment whose content matches exactly.
    private static CommentBoard.Comment find(EqRoutes.Share share, String content) {
        for (CommentBoard.Comment c : EqRoutes.of(server).comments(false, share.id)) {
            if (c.content.equals(content)) {
                return c;
            }
        }
        throw new AssertionError("no comment " + content);
    }
}
