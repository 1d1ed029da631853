/*
 * Receives WeChat payment results. WeChat starts this activity, its own IWXAPI instance built with
 * WXEntryActivity.AppID passes the intent to handleIntent, and onResp forwards errCode, errStr and
 * transaction to WxPayResultBus.dispatch before closing.
 */
package com.cynevan.musicbox.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.cynevan.musicbox.wxpay.WxPayResultBus;

/**
 * 微信支付结果回调入口。
 * 结果通过 {@link WxPayResultBus} 分发。
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "WXPayEntryActivity";
    /**
     * Set in onCreate and reused by onNewIntent for later callbacks.
     */
    private IWXAPI mApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApi = WXAPIFactory.createWXAPI(this, WXEntryActivity.AppID, false);
        // If handleIntent throws, the exception is logged and the activity closes without
        // dispatching any result.
        try {
            mApi.handleIntent(getIntent(), this);
        } catch (Exception e) {
            Log.e(TAG, "handleIntent error", e);
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (mApi != null) {
            mApi.handleIntent(intent, this);
        }
    }

    @Override
    public void onReq(BaseReq req) {
        Log.d(TAG, "onReq: " + (req == null ? "null" : req.getType()));
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp != null) {
            Log.d(TAG, "onResp type=" + resp.getType() + " (PAY=5)"
                    + " errCode=" + resp.errCode + " errStr=" + resp.errStr + " transaction=" + resp.transaction);
            // Subscribers get the raw errCode, errStr and transaction, with no mapping done here.
            WxPayResultBus.dispatch(resp.errCode, resp.errStr, resp.transaction);
        } else {
            // A null response is only logged and nothing is dispatched, but the activity still
            // finishes.
            Log.w(TAG, "onResp: resp == null");
        }
        finish();
    }
}
