/*
 * Saves what is drawn on the SignatureView as a PNG in the cache directory when save is pressed,
 * then finishes with that file's absolute path. The file name is fixed, so each save replaces the
 * previous signature file.
 */
package com.obletor.app.courier.kuriersystem;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.obletor.app.courier.kuriersystem.databinding.ActivityFragmentViewBinding;
import com.obletor.app.courier.kuriersystem.src.Log;
import com.obletor.app.courier.kuriersystem.src.SignatureView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The courier signs on the screen; the signature is saved as a PNG whose path is returned under
 * SIGNATURE_FILE.
 */
public class SignatureActivity extends AppCompatActivity {
    public static final String SIGNATURE_FILE = "signatureFile";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ActivityFragmentViewBinding.inflate(getLayoutInflater()).getRoot());
        SignatureView signatureView = findViewById(R.id.signature);
        findViewById(R.id.signature_save).setOnClickListener(v -> {
            File file = new File(getCacheDir(), "signature.png");
            // On a write error no result is set, so the caller sees RESULT_CANCELED, and finish
            // still runs.
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless and ignores the quality value; 100 only fills the required
                // argument.
                signatureView.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
                setResult(RESULT_OK, new Intent().putExtra(SIGNATURE_FILE, file.getAbsolutePath()));
            } catch (IOException e) {
                Log.d("SignatureActivity", "save " + e);
            }
            finish();
        });
    }
}
