// Stand-in for the Flutter engine's LifecycleChannel (no registry serves Flutter): it keeps the
// state last told to the Dart side.
package io.flutter.embedding.engine.systemchannels;

public class LifecycleChannel {
    private String state = "AppLifecycleState.resumed";

    public void appIsResumed() {
        state = "AppLifecycleState.resumed";
    }

    public void appIsPaused() {
        state = "AppLifecycleState.paused";
    }
}
