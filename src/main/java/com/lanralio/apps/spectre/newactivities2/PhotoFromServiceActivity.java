/*
 * Opens the camera through the SandriosCamera builder with request code 368, the picker hidden and
 * cropping off. It then finishes in onCreate, so it shows no screen of its own.
 */
package com.lanralio.apps.spectre.newactivities2;

import android.app.Activity;
import android.os.Bundle;

import com.lanralio.apps.spectre.newactivities2.cameralib.SandriosCamera;

public class PhotoFromServiceActivity extends Activity {

    private static final int CAPTURE_MEDIA = 368;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new SandriosCamera(PhotoFromServiceActivity.this, CAPTURE_MEDIA)
                .setShowPicker(false)
                .setMediaAction(101)
                .enableImageCropping(false)
                .launchCamera();

        finish();
    }
}
