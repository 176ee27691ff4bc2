/*
 * Camera variant of the pick helper. It keeps the file that was handed to the capture intent. On a
 * successful result with a matching request code, it adds that file to the gallery and wraps it in
 * place as an uncached image source. Its parcel form appends the file path after the base fields.
 */
package com.brateria.ui.img;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;

import com.brateria.util.FileUtils;
import com.brateria.util.TaggedLog;

import java.io.File;
import java.io.IOException;

class CameraPickImageHelper extends PickImageHelper {

    private static final TaggedLog log = TaggedLog.of(CameraPickImageHelper.class);

    private final File file;

    protected CameraPickImageHelper(Intent intent, File file) {
        super(intent);
        this.file = file;
    }

    @Override
    protected PickImageSource source() {
        return PickImageSource.CAMERA;
    }

    @Override
    public boolean onActivityResult(Context ctx, int requestCode, int resultCode, Intent data) {
        // Other request codes return false so the caller knows the result is not this helper's. A
        // matching code returns true even when the capture was cancelled.
        if (requestCode != requestCode())
            return false;

        if (resultCode == Activity.RESULT_OK) {
            if (!file.exists()) {
                file.delete();
            } else {
                FileUtils.galleryAddPic(ctx, file);
                try {
                    // The false flag means close() leaves this file alone, because it is the
                    // captured photo and not a cache copy.
                    resultImageSrc = LocalImageSource.create(ctx, Uri.fromFile(file), false);
                } catch (IOException e) {
                    log.e("error picking image", e);
                }
            }
        }

        return true;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(file.getAbsolutePath());
    }

}
