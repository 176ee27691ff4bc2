package com.brateria.util.img;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;

import com.brateria.util.IoUtils;
import com.brateria.util.TaggedLog;

import java.io.IOException;
import java.io.InputStream;

/**
 * Size sniffing, subsampled decoding and scaling of images to be uploaded.
 */
public class ScalingUtils {
    private static final TaggedLog log = TaggedLog.of(ScalingUtils.class);

    public enum ScalingLogic {
        /**
         * The whole image fits into the box, keeping its aspect ratio.
         */
        FIT
    }

    /**
     * MIME type and size of an image, the size as it is shown (EXIF rotation applied).
     */
    public static class ImageSizeType {
        public final String mimeType;
        public final Point bounds;

        public ImageSizeType(String mimeType, int width, int height) {
            this.mimeType = mimeType;
            this.bounds = new Point(width, height);
        }
    }

    /**
     * Reads only the header of the image.
     *
     * @return null when the image can't be read or decoded
     */
    public static ImageSizeType decodeSizeType(ContentResolver cr, Uri uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream is = null;
        try {
            is = cr.openInputStream(uri);
            BitmapFactory.decodeStream(is, null, options);
        } catch (IOException e) {
            log.w("can't read image " + uri, e);
            return null;
        } finally {
            IoUtils.closeQuietly(is);
        }
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        return isQuarterTurn(exifOrientation(cr, uri)) ?
                new ImageSizeType(options.outMimeType, options.outHeight, options.outWidth) :
                new ImageSizeType(options.outMimeType, options.outWidth, options.outHeight);
    }

    /**
     * Decodes the file subsampled by the largest whole factor that still leaves it at least as
     * large as the box (FIT).
     *
     * @param exifOriented the box is meant for the image as shown, so it is turned with the
     *                     file's EXIF orientation
     */
    public static Bitmap decodeFile(String path, int dstWidth, int dstHeight, ScalingLogic scalingLogic,
                                    boolean exifOriented) throws IOException {
        if (exifOriented && isQuarterTurn(new ExifInterface(path).getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL))) {
            int w = dstWidth;
            dstWidth = dstHeight;
            dstHeight = w;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = Math.max(1, Math.min(options.outWidth / dstWidth, options.outHeight / dstHeight));
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Turns the bitmap upright by its EXIF orientation and scales it down to fit the box (never
     * up).
     *
     * @return the given bitmap itself when it needs neither
     */
    public static Bitmap createReducedBitmap(Bitmap bitmap, int dstWidth, int dstHeight, ScalingLogic scalingLogic,
                                             ExifInterface exif) {
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        boolean quarterTurn = isQuarterTurn(orientation);
        int shownWidth = quarterTurn ? bitmap.getHeight() : bitmap.getWidth();
        int shownHeight = quarterTurn ? bitmap.getWidth() : bitmap.getHeight();
        float scale = Math.min(1f, Math.min((float) dstWidth / shownWidth, (float) dstHeight / shownHeight));

        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270);
                break;
        }
        if (scale == 1f && matrix.isIdentity()) {
            return bitmap;
        }
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private static boolean isQuarterTurn(int exifOrientation) {
        return exifOrientation == ExifInterface.ORIENTATION_ROTATE_90
                || exifOrientation == ExifInterface.ORIENTATION_ROTATE_270;
    }

    /**
     * From the stream on API 24+, else only for a file URI.
     */
    private static int exifOrientation(ContentResolver cr, Uri uri) {
        InputStream is = null;
        try {
            ExifInterface exif;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                is = cr.openInputStream(uri);
                exif = new ExifInterface(is);
            } else if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                exif = new ExifInterface(uri.getPath());
            } else {
                return ExifInterface.ORIENTATION_NORMAL;
            }
            return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            return ExifInterface.ORIENTATION_NORMAL;
        } finally {
            IoUtils.closeQuietly(is);
        }
    }
}
