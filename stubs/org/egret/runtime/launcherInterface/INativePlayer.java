// Stand-in for the engine's bridge interface, which no registry serves: the app's side of a call from the game.
package org.egret.runtime.launcherInterface;

public interface INativePlayer {

    interface INativeInterface {
        void callback(String message);
    }
}
