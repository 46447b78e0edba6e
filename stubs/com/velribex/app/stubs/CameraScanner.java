package com.velribex.app.stubs;

import android.content.Context;

import com.google.android.gms.common.Feature;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import java.lang.reflect.Proxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the camera code scanner of Google Play services. A started scan waits until the run
 * shows the camera a code (the scan succeeds with a Barcode of that raw value) or says that the
 * camera failed.
 */
@Implements(GmsBarcodeScanning.class)
public class CameraScanner {
    private static TaskCompletionSource<Barcode> open;
    private static int started;

    @Implementation
    protected static GmsBarcodeScanner getClient(Context context, GmsBarcodeScannerOptions options) {
        // getClient ignores the context and options here, while the Play services scanner applies
        // the options' barcode formats; startScan shows no scanner screen and only counts the scan
        // and returns a task left pending until show or fail.
        return new GmsBarcodeScanner() {
            @Override
            public Task<Barcode> startScan() {
                started++;
                open = new TaskCompletionSource<>();
                return open.getTask();
            }

            @Override
            public Feature[] getOptionalFeatures() {
                return new Feature[0];
            }
        };
    }

    /** How many scans have been started since the device started. */
    public static int started() {
        return started;
    }

    /** The open scan reads code. */
    public static void show(String code) {
        BarcodeSource source = (BarcodeSource) Proxy.newProxyInstance(
            BarcodeSource.class.getClassLoader(), new Class<?>[]{BarcodeSource.class},
            (proxy, method, args) -> method.getName().endsWith("Value") ? code
                : method.getReturnType() == int.class ? 0 : null);
        open.setResult(new Barcode(source));
    }

    /** The open scan fails as a camera that cannot start. */
    public static void fail() {
        open.setException(new IllegalStateException("camera unavailable"));
    }

    static void reset() {
        open = null;
        started = 0;
    }
}
