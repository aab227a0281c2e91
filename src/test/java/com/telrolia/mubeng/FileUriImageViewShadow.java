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
 * ImageView.setImageURI opens the file through ImageDecoder, which Robolectric's legacy graphics
 * cannot do (its native graphics has no Linux arm64 build). Set for every test in
 * robolectric.properties, so all tests share one sandbox.
 */
@Implements(ImageView.class)
public class FileUriImageViewShadow extends ShadowView {
    @RealObject
    private ImageView image;

    @Implementation
    protected void setImageURI(Uri uri) {
        image.setImageBitmap(uri != null ? BitmapFactory.decodeFile(uri.getPath()) : null);
    }
}
