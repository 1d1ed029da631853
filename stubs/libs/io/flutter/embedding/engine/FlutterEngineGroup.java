// Stand-in for the Flutter engine (io.flutter): makes stand-in engines from the options; no Dart runs.
package io.flutter.embedding.engine;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngineGroup {

    public FlutterEngineGroup(Context context) {
    }

    public FlutterEngine createAndRunEngine(Options options) {
        return new FlutterEngine(options.context, options.dartEntrypoint, options.dartEntrypointArgs);
    }

    public static class Options {
        private final Context context;
        private DartExecutor.DartEntrypoint dartEntrypoint;
        private List<String> dartEntrypointArgs = new ArrayList<>();
        private boolean automaticallyRegisterPlugins = true;
        private boolean waitForRestorationData;

        public Options(Context context) {
            this.context = context;
        }

        public Options setDartEntrypoint(DartExecutor.DartEntrypoint dartEntrypoint) {
            this.dartEntrypoint = dartEntrypoint;
            return this;
        }

        public Options setDartEntrypointArgs(List<String> dartEntrypointArgs) {
            this.dartEntrypointArgs = dartEntrypointArgs;
            return this;
        }

        /** Kept for the caller; the stand-in engine has no plugins. */
        public Options setAutomaticallyRegisterPlugins(boolean automaticallyRegisterPlugins) {
            this.automaticallyRegisterPlugins = automaticallyRegisterPlugins;
            return this;
        }

        /** Kept for the caller; the stand-in engine keeps no restoration data. */
        public Options setWaitForRestorationData(boolean waitForRestorationData) {
            this.waitForRestorationData = waitForRestorationData;
            return this;
        }
    }
}
