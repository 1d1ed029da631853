// Stand-in for the Flutter engine (io.flutter): the engine's messenger; keeps each channel's handler, records calls sent to Dart, and lets a test or the start play Dart through dispatchMethodCall.
package io.flutter.embedding.engine.dart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Map<String, List<MethodCall>> sentCalls = new HashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public synchronized void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public synchronized void send(String channel, MethodCall call) {
        List<MethodCall> calls = sentCalls.get(channel);
        if (calls == null) {
            calls = new ArrayList<>();
            sentCalls.put(channel, calls);
        }
        calls.add(call);
    }

    /**
     * Plays Dart: hands the call to the channel's handler, which answers through result. With no
     * handler on the channel the result gets notImplemented and false comes back.
     */
    public boolean dispatchMethodCall(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler;
        synchronized (this) {
            handler = handlers.get(channel);
        }
        if (handler == null) {
            result.notImplemented();
            return false;
        }
        handler.onMethodCall(call, result);
        return true;
    }

    /** The calls the app sent to Dart on a channel, oldest first. */
    public synchronized List<MethodCall> getSentMethodCalls(String channel) {
        List<MethodCall> calls = sentCalls.get(channel);
        return calls == null ? new ArrayList<>() : new ArrayList<>(calls);
    }

    public synchronized void clearHandlers() {
        handlers.clear();
    }

    public static class DartEntrypoint {
        public final String dartEntrypointFunctionName;

        public DartEntrypoint(String dartEntrypointFunctionName) {
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }

        public static DartEntrypoint createDefault() {
            return new DartEntrypoint("main");
        }
    }
}
