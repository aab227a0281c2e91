package com.telrolia.mubeng;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowView;

/**
 * Shows a file Uri (a cropped image) in an ImageView by decoding the file. On SDK 35
 * ImageView.setImageURI opens the file through ImageDecoder, which Robolectric's legacy graphics,
 * the tests' default, cannot do. Under native graphics (x86_64 and arm64 alike) BitmapFactory
 * reads the file's descriptor, which surefire's argLine opens (java.io). Set for every test in
 * robolectric.properties, so all tests share one sandbox.
 */
@Implements(ImageView.class)
public class FileUriImageViewShadow extends ShadowView {
    /**
     * Robolectric fills this with the ImageView being shadowed.
     */
    @RealObject
    private ImageView image;

    @Implementation
    protected void setImageURI(Uri uri) {
        // Only the Uri path is used, so this suits file Uris. When decodeFile cannot read the file
        // it returns null and the view is cleared.
        image.setImageBitmap(uri != null ? BitmapFactory.decodeFile(uri.getPath()) : null);
    }
}
