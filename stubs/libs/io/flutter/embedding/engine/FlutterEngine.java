// Stand-in for the Flutter engine (io.flutter): an engine that runs no Dart; it holds the messenger its channels use and the entrypoint arguments it was started with.
package io.flutter.embedding.engine;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {

    private final DartExecutor dartExecutor = new DartExecutor();
    private final DartExecutor.DartEntrypoint dartEntrypoint;
    private final List<String> dartEntrypointArgs;
    private boolean destroyed;

    public FlutterEngine(Context context) {
        this(context, DartExecutor.DartEntrypoint.createDefault(), null);
    }

    FlutterEngine(Context context, DartExecutor.DartEntrypoint dartEntrypoint, List<String> dartEntrypointArgs) {
        this.dartEntrypoint = dartEntrypoint;
        this.dartEntrypointArgs = dartEntrypointArgs == null
                ? new ArrayList<>() : new ArrayList<>(dartEntrypointArgs);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    /** Drops every channel handler; the engine answers no more calls. */
    public void destroy() {
        destroyed = true;
        dartExecutor.clearHandlers();
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public DartExecutor.DartEntrypoint getDartEntrypoint() {
        return dartEntrypoint;
    }

    /** The arguments the Dart entrypoint would have been started with. */
    public List<String> getDartEntrypointArgs() {
        return new ArrayList<>(dartEntrypointArgs);
    }
}
