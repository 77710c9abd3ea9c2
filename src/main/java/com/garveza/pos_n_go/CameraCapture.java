/*
 * Sends the capture request and then decodes the saved picture once the result arrives.
 * captureImage gives the camera app a content Uri for the file with write permission. captureDone,
 * called later with the result code, reads the same file back into a Bitmap for
 * pos.cameraCaptureDone.
 */
package com.garveza.pos_n_go;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import java.io.File;

//*****************************************************************************
// CameraCapture Class
//*****************************************************************************
/**
 * Takes the customer picture with the device's camera app, which saves it full size as
 * files/picture.jpg through the app's file provider. The result comes back to
 * MainActivity.onActivityResult with request code 3 and goes on to pos.cameraCaptureDone.
 */
public class CameraCapture {
    private MainActivity pos;
    private File file;

    public CameraCapture(MainActivity pos) {
        this.pos = pos;
        // Every capture writes the same file, so each new picture replaces the last one.
        file = new File(pos.getFilesDir(), "picture.jpg");
    }

    public void captureImage() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app cannot write into this app's private files directory directly, so it gets
        // a provider Uri plus the write grant below.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, LocalFileProvider.getUriForFile(pos, "com.garveza.pos_n_go.provider", file));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        pos.startActivityForResult(intent, 3);
    }

    /**
     * A cancelled capture, or one that left no picture, does nothing.
     */
    public void captureDone(int resultCode) {
        if (resultCode != Activity.RESULT_OK) return;

        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        if (bitmap != null) pos.cameraCaptureDone(bitmap);
    }
}
