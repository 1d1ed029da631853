// Stand-in for the XUpdate library (com.xuexiang.xupdate): fetches the version URL with OkHttp, tells the checker the request has ended, hands the reply to the parser and offers a found update in a DialogX MessageDialog.
package com.xuexiang.xupdate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.kongzue.dialogx.dialogs.MessageDialog;
import com.kongzue.dialogx.dialogs.TipDialog;
import com.kongzue.dialogx.dialogs.WaitDialog;
import com.xuexiang.xupdate.entity.UpdateEntity;
import com.xuexiang.xupdate.proxy.IUpdateParser;
import com.xuexiang.xupdate.proxy.impl.DefaultUpdateChecker;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class XUpdate {

    private static final String TAG = "XUpdate";
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private XUpdate() {
    }

    /**
     * Unlike XUpdate, where newBuild returns an UpdateManager.Builder, this stub returns its own
     * Builder.
     */
    public static Builder newBuild(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private String updateUrl;
        private IUpdateParser parser;
        /**
         * The stub only calls onAfterCheck on the checker, whereas XUpdate's checker also runs the
         * request through checkVersion and handles the result.
         */
        private DefaultUpdateChecker checker = new DefaultUpdateChecker();

        private Builder(Context context) {
            this.context = context;
        }

        public Builder updateUrl(String updateUrl) {
            this.updateUrl = updateUrl;
            return this;
        }

        public Builder updateChecker(DefaultUpdateChecker checker) {
            this.checker = checker;
            return this;
        }

        public Builder updateParser(IUpdateParser parser) {
            this.parser = parser;
            return this;
        }

        /** Fetches on OkHttp's thread; parsing and the dialog run on the main thread. */
        public void update() {
            Request request;
            try {
                request = new Request.Builder().url(updateUrl).get().build();
            } catch (RuntimeException e) {
                fail(e);
                return;
            }
            // Fetches with its own OkHttpClient, where XUpdate sends the request through the
            // IUpdateHttpService given at init.
            CLIENT.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    end(() -> fail(e));
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        String body = response.body() == null ? "" : response.body().string();
                        if (!response.isSuccessful()) {
                            IOException e = new IOException("HTTP " + response.code());
                            end(() -> fail(e));
                            return;
                        }
                        end(() -> parse(body));
                    } catch (IOException e) {
                        end(() -> fail(e));
                    } finally {
                        response.close();
                    }
                }
            });
        }

        /** The request has ended: the checker's hook runs on the main thread, then {@code next}. */
        private void end(Runnable next) {
            mainHandler.post(() -> {
                checker.onAfterCheck();
                next.run();
            });
        }

        private void parse(String json) {
            try {
                if (parser.isAsyncParser()) {
                    parser.parseJson(json, entity -> mainHandler.post(() -> prompt(entity)));
                } else {
                    prompt(parser.parseJson(json));
                }
            } catch (Exception e) {
                fail(e);
            }
        }

        private void prompt(UpdateEntity entity) {
            if (entity == null || !entity.isHasUpdate()) return;
            if (context instanceof Activity && ((Activity) context).isFinishing()) return;
            boolean chinese = isChinese();
            // Uses a DialogX dialog in place of XUpdate's own update prompt.
            MessageDialog dialog = MessageDialog.build()
                    .setTitle((chinese ? "发现新版本 " : "New version ") + entity.getVersionName())
                    .setMessage(entity.getUpdateContent())
                    .setCancelable(entity.isIgnorable())
                    .setOkButton(chinese ? "立即更新" : "Update", (d, v) -> {
                        // Hands the URL to an ACTION_VIEW intent, where XUpdate downloads the APK
                        // itself and starts the install.
                        openDownload(entity.getDownloadUrl());
                        return false;
                    });
            if (entity.isIgnorable()) {
                dialog.setCancelButton(chinese ? "以后再说" : "Later");
            }
            if (context instanceof Activity) {
                dialog.show((Activity) context);
            } else {
                dialog.show();
            }
        }

        private void openDownload(String url) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            try {
                context.startActivity(intent);
            } catch (RuntimeException e) {
                Log.w(TAG, "No app opens " + url, e);
            }
        }

        private void fail(Exception e) {
            Log.w(TAG, "Version check failed: " + updateUrl, e);
            TipDialog.show(isChinese() ? "检查更新失败" : "Update check failed", WaitDialog.TYPE.ERROR);
        }

        private static boolean isChinese() {
            return "zh".equals(Locale.getDefault().getLanguage());
        }
    }
}
