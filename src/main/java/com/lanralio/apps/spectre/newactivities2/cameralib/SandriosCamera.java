package com.lanralio.apps.spectre.newactivities2.cameralib;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

/**
 * Opens the phone's camera app to take a photo, for a result with the given request code. The
 * camera app takes and keeps the photo.
 */
public class SandriosCamera {

    private final Activity activity;
    private final int requestCode;

    public SandriosCamera(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    /** The camera app shows its own controls; there is no gallery picker to show. */
    public SandriosCamera setShowPicker(boolean showPicker) {
        return this;
    }

    /** Only photos (101) are taken. */
    public SandriosCamera setMediaAction(int mediaAction) {
        return this;
    }

    /** The camera app offers no cropping to switch. */
    public SandriosCamera enableImageCropping(boolean enableImageCropping) {
        return this;
    }

    public void launchCamera() {
        activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), requestCode);
    }
}
