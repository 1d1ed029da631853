// Stand-in for the Flutter engine (io.flutter): the messenger between app and Dart, here at the level of method calls rather than bytes.
package io.flutter.plugin.common;

public interface BinaryMessenger {

    /** Sets (or with null clears) the handler that answers calls from Dart on a channel. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Sends a call from the app to Dart on a channel. */
    void send(String channel, MethodCall call);
}
