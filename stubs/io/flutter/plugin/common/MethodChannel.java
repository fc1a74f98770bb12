// Stand-in for the Flutter engine's MethodChannel (no registry serves Flutter): calls go to the
// Dart side through the messenger, answers come back on the main thread.
package io.flutter.plugin.common;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        // Passed on as objects here; Flutter's encodes the call with the channel's codec first.
        messenger.send(name, method, arguments, callback);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
