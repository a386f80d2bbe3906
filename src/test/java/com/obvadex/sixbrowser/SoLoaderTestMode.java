package com.obvadex.sixbrowser;

import com.facebook.soloader.SoLoader;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * The host's part for Fresco: a device always sets ApplicationInfo.nativeLibraryDir, Robolectric never does, so
 * SoLoader is put in its own test mode before the application starts.
 */
public class SoLoaderTestMode implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        SoLoader.setInTestMode();
    }
}
