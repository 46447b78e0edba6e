package com.velribex.app.stubs;

import android.app.Application;

/**
 * Stand-in for the device that hosts the app: each start gets an empty keystore, no scan and no
 * print job.
 */
public class StandInDevice extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Unlike on a device, the keys are lost at each start.
        DeviceKeyStore.install();
        CameraScanner.reset();
        PrintSpooler.reset();
    }
}
