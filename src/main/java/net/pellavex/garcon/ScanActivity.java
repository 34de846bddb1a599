package net.pellavex.garcon;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import net.pellavex.garcon.util.Constants;

/**
 * Scans the table's QR code for dine-in and hands it to MainActivity. Every caller finishes
 * itself, so this screen is alone on the task.
 */
public class ScanActivity extends BaseActivity implements BarcodeCallback {

    /**
     * Request code for the camera request. onRequestPermissionsResult acts only on this value.
     */
    private static final int CAMERA_REQUEST = 43;

    private DecoratedBarcodeView barcodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);

        barcodeView = findViewById(R.id.barcode_scanner);
        // One code is enough: the callback is dropped after the first result.
        barcodeView.decodeSingle(this);

        if (!hasCameraPermission()) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (hasCameraPermission()) {
            barcodeView.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Without the camera the screen stays empty until Back.
        if (requestCode == CAMERA_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            barcodeView.resume();
        }
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The decoded text goes to MainActivity, which checks it in with the server.
     */
    @Override
    public void barcodeResult(BarcodeResult result) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(Constants.QR_CODE_EXTRA, result.getText());
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back leads to role selection before this screen closes.
        Intent intent = new Intent(this, SelectRoleActivity.class);
        startActivity(intent);
        super.onBackPressed();
    }
}
