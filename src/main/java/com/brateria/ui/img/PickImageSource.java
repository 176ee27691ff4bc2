/*
 * Enum of the ways to pick an image, each with a fixed request code and a label resource.
 * isSupported checks whether some activity can handle the source's intent and records why not in
 * lastUnsupportedReasonStringResId, so unsupportedReasonStringResId means something only after
 * isSupported has run. newHelper builds the helper that the dialog fragment starts.
 * supportedSourceTypes filters the constants in declaration order, which is also the order of the
 * chooser buttons.
 */
package com.brateria.ui.img;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;

import com.brateria.util.FileUtils;

import im.dasher.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public enum PickImageSource {

    CAMERA(10625, R.string.select_image_dialog_camera_button) {

                @Override
                public boolean isSupported(Context ctx) {
                    // The check needs a real output file, because newIntent returns null without
                    // one. That file is deleted again once the intent has been built.
                    File tmp = createTempFile(ctx);
                    Intent intent = newIntent(tmp);

                    boolean supported;
                    if (intent == null) { // null if unable to create temp file
                        supported = false;
                        lastUnsupportedReasonStringResId = R.string.select_image_dialog_error_camera_storage;
                    } else {
                        supported = PickImageSource.handlerActivityExists(ctx, intent);

                        if (!supported)
                            lastUnsupportedReasonStringResId = R.string.select_image_dialog_error_app_camera;
                        else
                            lastUnsupportedReasonStringResId = null;

                        tmp.delete();
                    }

                    return supported;
                }

                @Override
                public PickImageHelper newHelper(Context ctx) {
                    // Each helper gets its own new file, which is both the capture target and
                    // later the result. If no file can be made, this throws, so isSupported is
                    // expected to have passed first.
                    File tmp = createTempFile(ctx);
                    Intent intent = newIntent(tmp);
                    if (intent == null)
                        throw new IllegalStateException("CameraPickImageFlow unsupported");

                    return new CameraPickImageHelper(intent, tmp);
                }

                private File createTempFile(Context ctx) {
                    return FileUtils.createImageFile(ctx);
                }

                private Intent newIntent(File tmp) {
                    Intent ret;
                    // No intent is built unless the file exists, so a null return covers both a
                    // failed create and a missing file.
                    if (tmp == null || !tmp.exists()) {
                        ret = null;
                    } else {
                        ret = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // EXTRA_OUTPUT tells the camera app to write the image to this file URI.
                        // CameraPickImageHelper later checks that the file is there.
                        ret.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tmp));
                    }

                    return ret;
                }

            },

    GALLERY(28022, R.string.select_image_dialog_gallery_button) {

                @Override
                public boolean isSupported(Context ctx) {
                    Intent intent = newIntent();
                    boolean supported = PickImageSource.handlerActivityExists(ctx, intent);
                    if (!supported) {
                        lastUnsupportedReasonStringResId = R.string.select_image_dialog_error_app_gallery;
                    } else {
                        lastUnsupportedReasonStringResId = null;
                    }

                    return supported;
                }

                @Override
                public PickImageHelper newHelper(Context ctx) {
                    return new PickImageHelper(newIntent());
                }

                private Intent newIntent() {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");

                    return intent;
                }

            };

    public final int requestCode;
    public final int messageResId;

    /**
     * Mutable state held on an enum constant, so there is one value per constant for the whole
     * process. Each isSupported call overwrites it, and it is null when the last check succeeded.
     */
    protected Integer lastUnsupportedReasonStringResId;

    private PickImageSource(int requestCode, int messageResId) {
        this.requestCode = requestCode;
        this.messageResId = messageResId;
        this.lastUnsupportedReasonStringResId = null;
    }

    public abstract boolean isSupported(Context ctx);

    public Integer unsupportedReasonStringResId(Context ctx) {
        return lastUnsupportedReasonStringResId;
    }

    public abstract PickImageHelper newHelper(Context ctx);

    public static List<PickImageSource> supportedSourceTypes(Context ctx) {
        List<PickImageSource> supportedList = new ArrayList<>(values().length);
        for (PickImageSource src : values())
            if (src.isSupported(ctx))
                supportedList.add(src);

        return supportedList;
    }

    private static boolean handlerActivityExists(Context ctx, Intent intent) {
        PackageManager pm = ctx.getPackageManager();
        // MATCH_DEFAULT_ONLY limits the lookup to activities in the default category, which are
        // the ones an implicit startActivity can reach.
        ResolveInfo handler = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return handler != null;
    }

}
