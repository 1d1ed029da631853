package com.cynevan.musicbox.data.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cynevan.musicbox.data.api.bean.BaseRes;
import com.cynevan.musicbox.manager.AppManager;
import com.cynevan.musicbox.manager.UserManager;
import com.cynevan.musicbox.ui.mine.model.LoginRes;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import hosts.CloudServer;

/**
 * Account session through CloudAPI against the cloud stand-in: sign-up with an e-mail code,
 * sign-in, session check, and the expired-session path.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudAPISessionTest {

    private static CloudServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Must run before CloudURL loads: its BASE_URL reads this property once.
        server = new CloudServer();
        server.start();
        System.setProperty("musicbox.baseUrl", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.shutdown();
    }

    @Before
    public void setUp() {
        CloudAPI.getInstance().init(RuntimeEnvironment.getApplication());
        CloudAPI.getInstance().setAccessToken("");
        AppManager.getInstance().setAccessToken("");
        UserManager.getInstance().clearUser();
    }

    /** Collects one callback of an OnCloudListener. */
    private static final class Probe<T> implements OnCloudListener<T> {
        volatile boolean done;
        volatile T data;
        volatile int errorCode;
        volatile String errorMsg;

        @Override
        public void onCloudResponse(T d) {
            data = d;
            done = true;
        }

        @Override
        public void onCloudError(int code, String msg) {
            errorCode = code;
            errorMsg = msg;
            done = true;
        }

        Probe<T> await() {
            waitFor(() -> done);
            return this;
        }
    }

    /** Runs the main looper (EasyHttp posts results there) until the condition holds. */
    private static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for the cloud reply", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static String signUpAndSignIn(String email, String password) {
        Probe<BaseRes> codeReq = new Probe<>();
        CloudAPI.getInstance().getVerificationCode(email, "en", 1L, codeReq);
        codeReq.await();
        assertNotNull("e-mail code request failed: " + codeReq.errorMsg, codeReq.data);
        String code = server.lastEmailCode(email, 1);
        assertNotNull(code);

        Probe<BaseRes> signUp = new Probe<>();
        CloudAPI.getInstance().signupWithEmail(email, code, password, password, signUp);
        signUp.await();
        assertNotNull("sign-up failed: " + signUp.errorMsg, signUp.data);

        Probe<LoginRes> signIn = new Probe<>();
        CloudAPI.getInstance().signinWithEmail(email, password, signIn);
        signIn.await();
        assertNotNull("sign-in failed: " + signIn.errorMsg, signIn.data);
        // signinWithEmail fetches the profile itself; the user is stored once it arrives.
        waitFor(() -> UserManager.getInstance().isUserLoggedIn());
        return signIn.data.data.LoginAccessToken;
    }

    @Test
    public void signUpWithEmailCodeThenSignInAndSessionIsValid() {
        String email = "ann@example.org";

        // A wrong code does not create the account.
        Probe<BaseRes> codeReq = new Probe<>();
        CloudAPI.getInstance().getVerificationCode(email, "en", 1L, codeReq);
        codeReq.await();
        String code = server.lastEmailCode(email, 1);
        String wrong = (code.charAt(0) == '9' ? "0" : String.valueOf(code.charAt(0) - '0' + 1)) + code.substring(1);
        Probe<BaseRes> badSignUp = new Probe<>();
        CloudAPI.getInstance().signupWithEmail(email, wrong, "secret12", "secret12", badSignUp);
        badSignUp.await();
        assertNotEquals(0, badSignUp.errorCode);
        assertEquals(null, server.user(email));

        String token = signUpAndSignIn(email, "secret12");
        assertEquals(token, AppManager.getInstance().accessToken());
        assertEquals(email, CloudAPI.getInstance().getLoginedUser().getEmail());
        assertEquals(server.user(email).id, CloudAPI.getInstance().getLoginedUserId());

        // A wrong password is refused.
        Probe<LoginRes> badSignIn = new Probe<>();
        CloudAPI.getInstance().signinWithEmail(email, "secret13", badSignIn);
        badSignIn.await();
        assertNotEquals(0, badSignIn.errorCode);

        Probe<BaseRes> check = new Probe<>();
        CloudAPI.getInstance().signAuthentication(check);
        check.await();
        assertEquals(0, check.data.code);
        assertTrue(UserManager.getInstance().isUserLoggedIn());
    }

    @Test
    public void revokedTokenTakesTheExpiredPath() {
        String email = "bob@example.org";
        String token = signUpAndSignIn(email, "pass1234");
        server.revokeToken(token);

        Probe<BaseRes> check = new Probe<>();
        CloudAPI.getInstance().signAuthentication(check);
        check.await();
        assertEquals(400, check.data.code);
        // EasyHttp sees the expired login and drops the user and the token.
        assertFalse(UserManager.getInstance().isUserLoggedIn());
        assertEquals("", AppManager.getInstance().accessToken());
    }

    @Test
    public void missingOrUnknownTokenIsAnExpiredSession() {
        Probe<BaseRes> none = new Probe<>();
        CloudAPI.getInstance().signAuthentication(none);
        none.await();
        assertEquals(400, none.data.code);

        CloudAPI.getInstance().setAccessToken("not-a-token");
        Probe<BaseRes> unknown = new Probe<>();
        CloudAPI.getInstance().signAuthentication(unknown);
        unknown.await();
        assertEquals(400, unknown.data.code);
    }
}
