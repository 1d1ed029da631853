/*
 * Thin Flutter host whose engine FlutterActivity looks up by id in FlutterEngineCache. It passes
 * its lifecycle to FlutterEngineManager: it registers channels once the engine is configured,
 * reports resume, and reports destruction before the superclass tears down.
 */
package com.cynevan.musicbox.flutter;

import android.content.Context;
import android.content.Intent;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * AI 页面：展示 {@link FlutterEngineManager#openAiPage} 预先创建并放入 FlutterEngineCache 的引擎。
 * 引擎的创建与销毁都由 FlutterEngineManager 管理，本页只在生命周期里通知它。
 */
public class AiFlutterActivity extends FlutterActivity {

    /**
     * 打开指定缓存引擎的 AI 页面。
     */
    public static Intent newIntent(Context context, String engineId) {
        // The engine must already be in FlutterEngineCache under engineId when the activity
        // launches, or FlutterActivity cannot attach to it.
        return new CachedEngineIntentBuilder(AiFlutterActivity.class, engineId).build(context);
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // 引擎就绪后注册 MethodChannel
        FlutterEngineManager.getInstance().registerChannels(this, flutterEngine);
    }

    @Override
    protected void onResume() {
        super.onResume();
        FlutterEngineManager.getInstance().onPageResumed();
    }

    @Override
    protected void onDestroy() {
        FlutterEngineManager.getInstance().onPageDestroyed(this);
        super.onDestroy();
    }
}
