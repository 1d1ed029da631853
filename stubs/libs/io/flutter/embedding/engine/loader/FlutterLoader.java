// Stand-in for the Flutter engine (io.flutter): the loader; there is no native library or Dart bundle to load, so it only notes that it was asked.
package io.flutter.embedding.engine.loader;

import android.content.Context;

public class FlutterLoader {

    private boolean started;
    private boolean complete;

    public void startInitialization(Context applicationContext) {
        started = true;
    }

    public void ensureInitializationComplete(Context applicationContext, String[] args) {
        if (!started) {
            throw new IllegalStateException("ensureInitializationComplete must be called after startInitialization");
        }
        complete = true;
    }

    public boolean initialized() {
        return complete;
    }
}
