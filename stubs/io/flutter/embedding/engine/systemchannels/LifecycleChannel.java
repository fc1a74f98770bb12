// Stand-in for the Flutter engine's LifecycleChannel (no registry serves Flutter): the stand-in's
// Dart side draws the same whether the app is resumed or paused, so it is told nothing.
package io.flutter.embedding.engine.systemchannels;

public class LifecycleChannel {
    public void appIsResumed() {
    }

    public void appIsPaused() {
    }
}
