// Stand-in for the WeChat app (package com.tencent.mm) under Robolectric, the other end of the
// served WeChat SDK in the app. install() puts the package on Robolectric's package manager with
// the two meta-data entries the SDK reads from it: the open-SDK version it supports and the class
// that takes pay requests (the app creates its API with checkSignature=false, so no signature is
// read). The SDK hands a request to WeChat by starting an activity of com.tencent.mm with the
// request in its extras; receive() takes that intent from what Robolectric recorded and reads the
// request back with the SDK's own classes. An answer goes back the way WeChat sends it: the SDK's
// MMessageActV2 builds the intent (sender package com.tencent.mm, checksum) for the sender's
// wxapi entry activity, which is then launched with it. Sign-in: authorize with a code (the cloud
// stand-in hands them out: CloudServer.issueWechatCode), deny or cancel. Pay: unpaid or
// cancelled; this stand-in never pays.
package hosts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class WeChatApp {

    public static final String PACKAGE = "com.tencent.mm";
    /** This stand-in's activity for pay requests, named to the SDK through the package's meta-data. */
    public static final String PAY_ACTIVITY = PACKAGE + ".plugin.base.stub.WXPayEntryActivity";

    private static final String META_SDK_VERSION = "com.tencent.mm.BuildInfo.OPEN_SDK_VERSION";
    private static final String META_PAY_ENTRY = "com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME";
    // Extras of the SDK's wire format that MMessageActV2 leaves to the sender.
    private static final String EXTRA_TOKEN_KEY = "wx_token_key";
    private static final String TOKEN_VALUE = "com.tencent.mm.openapi.token";
    private static final String EXTRA_APP_PACKAGE = "_mmessage_appPackage";
    private static final String EXTRA_COMMAND_TYPE = "_wxapi_command_type";

    private final Application app;

    private WeChatApp(Application app) {
        this.app = app;
    }

    /** Installs WeChat, supporting the open-SDK version the app's SDK is built for. */
    public static WeChatApp install() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putInt(META_SDK_VERSION, Build.SDK_INT);
        info.applicationInfo.metaData.putString(META_PAY_ENTRY, PAY_ACTIVITY);
        shadowOf(app.getPackageManager()).installPackage(info);
        return new WeChatApp(app);
    }

    /**
     * Takes the request the app sent last, when the last activity the app started is one of
     * WeChat's; otherwise leaves Robolectric's record alone and returns null.
     */
    public Request receive() {
        Intent last = shadowOf(app).peekNextStartedActivity();
        ComponentName target = last == null ? null : last.getComponent();
        if (target == null || !PACKAGE.equals(target.getPackageName())) {
            return null;
        }
        shadowOf(app).getNextStartedActivity();
        return new Request(last);
    }

    /** One request from the app, and WeChat's answers to it. */
    public final class Request {
        public final Intent intent;
        /** ConstantsAPI.COMMAND_SENDAUTH or ConstantsAPI.COMMAND_PAY_BY_WX. */
        public final int type;
        /** The package that sent it; the answer goes to its wxapi entry activity. */
        public final String sender;

        Request(Intent intent) {
            this.intent = intent;
            this.type = intent.getIntExtra(EXTRA_COMMAND_TYPE, 0);
            this.sender = intent.getStringExtra(EXTRA_APP_PACKAGE);
        }

        public SendAuth.Req auth() {
            return type == ConstantsAPI.COMMAND_SENDAUTH ? new SendAuth.Req(intent.getExtras()) : null;
        }

        public PayReq pay() {
            if (type != ConstantsAPI.COMMAND_PAY_BY_WX) {
                return null;
            }
            PayReq req = new PayReq();
            req.fromBundle(intent.getExtras());
            return req;
        }

        /** The user allows the sign-in: WeChat answers with the code. */
        public Activity authorize(String code) {
            return answerAuth(BaseResp.ErrCode.ERR_OK, code);
        }

        /** The user refuses the sign-in. */
        public Activity deny() {
            return answerAuth(BaseResp.ErrCode.ERR_AUTH_DENIED, null);
        }

        /** The user backs out of the sign-in or the payment. */
        public Activity cancel() {
            return type == ConstantsAPI.COMMAND_PAY_BY_WX
                    ? answerPay(BaseResp.ErrCode.ERR_USER_CANCEL)
                    : answerAuth(BaseResp.ErrCode.ERR_USER_CANCEL, null);
        }

        /** The payment does not go through. */
        public Activity unpaid() {
            return answerPay(BaseResp.ErrCode.ERR_COMM);
        }

        private Activity answerAuth(int errCode, String code) {
            SendAuth.Req req = auth();
            if (req == null) {
                throw new IllegalStateException("not a sign-in request: type " + type);
            }
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.errCode = errCode;
            resp.code = code;
            resp.state = req.state;
            resp.transaction = req.transaction;
            return deliver(resp, ".wxapi.WXEntryActivity");
        }

        private Activity answerPay(int errCode) {
            PayReq req = pay();
            if (req == null) {
                throw new IllegalStateException("not a pay request: type " + type);
            }
            PayResp resp = new PayResp();
            resp.errCode = errCode;
            resp.prepayId = req.prepayId;
            resp.extData = req.extData;
            resp.transaction = req.transaction;
            return deliver(resp, ".wxapi.WXPayEntryActivity");
        }

        private Activity deliver(BaseResp resp, String entry) {
            Bundle bundle = new Bundle();
            resp.toBundle(bundle);
            bundle.putString(EXTRA_TOKEN_KEY, TOKEN_VALUE);
            MMessageActV2.Args args = new MMessageActV2.Args();
            args.targetPkgName = sender;
            args.targetClassName = sender + entry;
            args.bundle = bundle;
            args.launchMode = 0;
            ContextWrapper weChat = new ContextWrapper(app) {
                @Override
                public String getPackageName() {
                    return PACKAGE;
                }
            };
            if (!MMessageActV2.send(weChat, args)) {
                throw new IllegalStateException("the SDK would not send the answer");
            }
            Intent answer = shadowOf(app).getNextStartedActivity();
            try {
                Class<? extends Activity> cls = Class.forName(answer.getComponent().getClassName())
                        .asSubclass(Activity.class);
                return Robolectric.buildActivity(cls, answer).setup().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("no entry activity " + args.targetClassName, e);
            }
        }
    }
}
