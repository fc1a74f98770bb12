// Stand-in for the Flutter engine's BinaryMessenger (no registry serves Flutter): it carries a
// method call on a named channel to the Dart side and its answer back.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /**
     * Flutter's send takes a ByteBuffer message and a BinaryReply instead.
     */
    void send(String channel, String method, Object arguments, MethodChannel.Result result);
}
