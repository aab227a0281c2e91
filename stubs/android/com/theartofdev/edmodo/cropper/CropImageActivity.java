// Stand-in for com.theartofdev.edmodo.cropper.CropImageActivity (Android Image Cropper, which no registry serves).
// Lets the user pick an image (ACTION_GET_CONTENT), crops its centre to the requested aspect
// ratio, scales it to the requested size, writes it as a JPEG file in the cache dir and returns
// that file's Uri (RESULT_OK), or the error (result code 204), as a CropImage.ActivityResult.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {
    private static final int PICK_IMAGE_CHOOSER_REQUEST_CODE = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            // Only a content picker opens here, while the library offers camera capture too in a
            // chooser.
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"),
                    PICK_IMAGE_CHOOSER_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PICK_IMAGE_CHOOSER_REQUEST_CODE) {
            return;
        }
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        CropImage.ActivityResult result;
        try {
            result = new CropImage.ActivityResult(crop(data.getData()), null);
        } catch (Exception e) {
            result = new CropImage.ActivityResult(null, e);
            resultCode = CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE;
        }
        setResult(resultCode, new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, result));
        finish();
    }

    /**
     * Crops the centre at once, without the library's crop screen where the user moves and resizes
     * the crop window.
     */
    private Uri crop(Uri source) throws IOException {
        Bitmap bitmap;
        try (InputStream in = getContentResolver().openInputStream(source)) {
            bitmap = BitmapFactory.decodeStream(in);
        }
        if (bitmap == null) {
            throw new IOException("Failed to load image: " + source);
        }
        int[] options = getIntent().getIntArrayExtra(CropImage.CROP_IMAGE_EXTRA_OPTIONS);
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        if (options[0] > 0 && options[1] > 0) {
            if ((long) width * options[1] > (long) height * options[0]) {
                width = (int) ((long) height * options[0] / options[1]);
            } else {
                height = (int) ((long) width * options[1] / options[0]);
            }
        }
        Bitmap cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2,
                (bitmap.getHeight() - height) / 2, width, height);
        if (options[2] > 0 && options[3] > 0) {
            // Scales to exactly the requested size, which can stretch the image, while the library
            // by default fits it inside that size and keeps its ratio.
            cropped = Bitmap.createScaledBitmap(cropped, options[2], options[3], true);
        }
        File file = File.createTempFile("cropped", ".jpg", getCacheDir());
        try (OutputStream out = new FileOutputStream(file)) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }
}
