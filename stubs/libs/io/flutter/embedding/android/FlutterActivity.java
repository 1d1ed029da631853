// Stand-in for the Flutter engine (io.flutter): a plain Activity for a cached engine; it shows a note instead of a Flutter UI and hands the engine to configureFlutterEngine.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import java.util.Locale;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;

public class FlutterActivity extends Activity {

    public static final String EXTRA_CACHED_ENGINE_ID = "cached_engine_id";
    private static final String TAG = "FlutterActivity";

    private FlutterEngine flutterEngine;

    public static CachedEngineIntentBuilder withCachedEngine(String engineId) {
        return new CachedEngineIntentBuilder(FlutterActivity.class, engineId);
    }

    /** Builds the intent that opens an activity class on an engine in FlutterEngineCache. */
    public static class CachedEngineIntentBuilder {
        private final Class<? extends FlutterActivity> activityClass;
        private final String engineId;

        public CachedEngineIntentBuilder(Class<? extends FlutterActivity> activityClass, String engineId) {
            this.activityClass = activityClass;
            this.engineId = engineId;
        }

        public Intent build(Context context) {
            return new Intent(context, activityClass).putExtra(EXTRA_CACHED_ENGINE_ID, engineId);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView note = new TextView(this);
        note.setGravity(Gravity.CENTER);
        note.setPadding(48, 48, 48, 48);
        note.setText("zh".equals(Locale.getDefault().getLanguage())
                ? "该页面运行在 Flutter 引擎中，此处没有 Flutter 引擎。"
                : "This page runs in the Flutter engine, which is not present here.");
        setContentView(note);

        String engineId = getCachedEngineId();
        flutterEngine = engineId == null ? null : FlutterEngineCache.getInstance().get(engineId);
        if (flutterEngine == null) {
            Log.w(TAG, "No cached engine for id " + engineId);
            return;
        }
        configureFlutterEngine(flutterEngine);
    }

    @Override
    protected void onDestroy() {
        if (flutterEngine != null) {
            cleanUpFlutterEngine(flutterEngine);
        }
        super.onDestroy();
    }

    public String getCachedEngineId() {
        return getIntent() == null ? null : getIntent().getStringExtra(EXTRA_CACHED_ENGINE_ID);
    }

    /** The cached engine this activity shows, or null when the id had none. */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    /** Called once the engine is found, before the page shows; subclasses register channels here. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    /** Called when the activity is destroyed; the cached engine itself stays alive. */
    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
    }
}
