package app.bluetooth;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/** Starts a barcode scanner for a result; the scanned text comes back in the SCAN_RESULT extra. */
public class ScannerLauncher {
    private final Activity activity;

    public ScannerLauncher(Activity activity) {
        this.activity = activity;
    }

    public void startScan(View view, int requestCode) {
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.putExtra("SCAN_MODE", "ONE_D_MODE");
        activity.startActivityForResult(intent, requestCode);
    }
}
