/*
 * Wraps an image URI together with a flag that says whether the URI points at a private cache copy
 * this object owns. create either wraps the URI as given, or streams its content through the
 * content resolver into a uniquely named file in a "tmp" directory and wraps that file instead.
 * close deletes only those cached copies. The URI and flag go through parcels, so the source
 * survives saved state.
 */
package com.brateria.ui.img;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.MoreObjects;
import com.brateria.util.FileUtils;
import com.brateria.util.IoUtils;
import com.brateria.util.UuidUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LocalImageSource implements Parcelable, Closeable {

    public static final Parcelable.Creator<LocalImageSource> CREATOR = new Parcelable.Creator<LocalImageSource>() {

        @Override
        public LocalImageSource createFromParcel(Parcel in) {
            // Reads fields in the order writeToParcel writes them: the URI first, then the flag as
            // 0 or 1.
            return new LocalImageSource((Uri) in.readParcelable(null), in.readInt() != 0);
        }

        @Override
        public LocalImageSource[] newArray(int size) {
            return new LocalImageSource[size];
        }

    };

    public static LocalImageSource create(Context ctx, Uri uri, boolean createLocalCopy)
            throws IOException {
        LocalImageSource localImageSrc;

        if (!createLocalCopy) {
            localImageSrc = new LocalImageSource(uri, false);
        } else {
            File tmpDir = FileUtils.searchDirectoryFor(ctx, true, true, true, "tmp");
            File tmpFile = new File(tmpDir, "img-" + UuidUtils.newB64Uuid());

            InputStream in = null;
            OutputStream out = null;
            try {
                in = ctx.getContentResolver().openInputStream(uri);
                if (in == null)
                    throw new FileNotFoundException(String.valueOf(uri));

                out = new FileOutputStream(tmpFile);
                IoUtils.copy(in, out);

                localImageSrc = new LocalImageSource(Uri.fromFile(tmpFile), true);
            } catch (IOException e) {
                // Deletes the partly written file before rethrowing, so a failed copy leaves
                // nothing behind in tmp. Both streams are still closed by the finally block.
                tmpFile.delete();
                throw new IOException("error copying '" + uri + "' to local " +
                        "cache file '" + tmpFile.getAbsolutePath() + "'", e);
            } finally {
                IoUtils.closeQuietly(in);
                IoUtils.closeQuietly(out);
            }
        }

        return localImageSrc;
    }

    private Uri uri;
    private boolean cached;

    private LocalImageSource(Uri uri, boolean cached) {
        this.uri = uri;
        this.cached = cached;
    }

    LocalImageSource() {}

    public Uri uri() {
        return uri;
    }

    @Override
    public void close() {
        // Only cached copies are deleted. An uncached URI, such as the camera's output file, stays
        // where it is.
        if (cached) {
            new File(uri.getPath()).delete();
        }
    }

    /*
     * Parcelable
    */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(uri, flags);
        dest.writeInt(cached ? 1 : 0);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("uri", uri)
                .add("cached", Boolean.valueOf(cached))
                .toString();
    }

}
