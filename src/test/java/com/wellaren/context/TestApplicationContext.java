/*
 * Starts the app the same way, but with SoLoader switched to test mode first.
 */
package com.wellaren.context;

import com.facebook.soloader.SoLoader;

/**
 * The application under Robolectric, which picks this class by its name: SoLoader cannot find
 * native libraries there, so Fresco starts with SoLoader in test mode.
 */
public class TestApplicationContext extends ApplicationContext {

    @Override
    public void onCreate() {
        // This must come before super.onCreate, which initializes Fresco.
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
