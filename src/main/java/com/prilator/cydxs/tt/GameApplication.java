/*
 * Bare application subclass that only defers to the platform's default startup.
 */
package com.prilator.cydxs.tt;

import android.app.Application;

public class GameApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
