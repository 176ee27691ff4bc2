/*
 * Base helper for a single pick. It holds the intent to start, accepts an activity result only
 * when the request code matches its source, and stores the resulting image source. This base class
 * serves the gallery source and copies the picked content URI into a local cache file. It is
 * parcelled with the source ordinal first, and the creator uses that ordinal to rebuild either
 * this class or the camera subclass.
 */
package com.brateria.ui.img;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.brateria.util.TaggedLog;

import java.io.File;
import java.io.IOException;

public class PickImageHelper implements Parcelable {

    public static final Parcelable.Creator<PickImageHelper> CREATOR = new Parcelable.Creator<PickImageHelper>() {

        @Override
        public PickImageHelper createFromParcel(Parcel in) {
            PickImageHelper helper;

            int srcOrdinal = in.readInt();
            // The stored ordinal selects the subclass. The camera case reads the file path last,
            // matching the extra string the camera subclass writes after the base fields.
            PickImageSource srcType = PickImageSource.values()[srcOrdinal];
            Intent intent = in.readParcelable(null);
            // LocalImageSource is an application class, so it needs the app class loader to be
            // unparcelled.
            LocalImageSource imgSrc = in.readParcelable(LocalImageSource.class.getClassLoader());

            switch (srcType) {
                case CAMERA:
                    File outputFile = new File(in.readString());
                    helper = new CameraPickImageHelper(intent, outputFile);
                    break;
                case GALLERY:
                    helper = new PickImageHelper(intent);
                    break;
                default:
                    throw new IllegalStateException("unknown PickImageSource '" + srcOrdinal + "'");
            }

            helper.resultImageSrc = imgSrc;
            return helper;
        }

        @Override
        public PickImageHelper[] newArray(int size) {
            return new PickImageHelper[size];
        }

    };

    private static final TaggedLog log = TaggedLog.of(PickImageHelper.class);

    protected final Intent intent;
    protected LocalImageSource resultImageSrc;

    protected PickImageHelper(Intent intent) {
        this.intent = intent;
        this.resultImageSrc = null;
    }

    public Intent intentToStart() {
        return intent;
    }

    public int requestCode() {
        return source().requestCode;
    }

    public LocalImageSource resultImageSource() {
        return resultImageSrc;
    }

    protected PickImageSource source() {
        return PickImageSource.GALLERY;
    }

    public boolean onActivityResult(Context ctx, int requestCode, int resultCode, Intent data) {
        if (requestCode != requestCode()) {
            return false;
        }

        // A missing data intent or a non-OK result code leaves the result null but still returns
        // true, so the caller treats the request as finished. A failed copy is only logged and
        // also leaves the result null.
        if (resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getData();
            try {
                resultImageSrc = LocalImageSource.create(ctx, uri, true);
            } catch (IOException e) {
                log.e("error picking image", e);
            }
        }

        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(source().ordinal());
        out.writeParcelable(intent, flags);
        out.writeParcelable(resultImageSrc, flags);
    }

}
