/*
 * Bitmap helpers for memory size by API level, the GL texture size limit and aspect-preserving
 * scaling.
 */
package com.brateria.util;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES10;
import android.os.Build;

public class BitmapUtils {

  /**
   * Uses the allocation size from API 19 and the pixel byte count from API 12; older devices get
   * -1, which callers must read as unknown.
   */
  public static int byteCount(Bitmap bitmap) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      return byteCountKitkat(bitmap);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
      return byteCountHoneycombMr1(bitmap);
    } else {
      return -1;
    }
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
  private static int byteCountHoneycombMr1(Bitmap bitmap) {
    return bitmap.getByteCount();
  }

  @TargetApi(Build.VERSION_CODES.KITKAT)
  private static int byteCountKitkat(Bitmap bitmap) {
    return bitmap.getAllocationByteCount();
  }

  private BitmapUtils() {}

  public static int getMaxDimensionSize() {
    final int[] maxTextureSize = new int[1];
    Log.d("GL", "[" + Thread.currentThread().getId() + "] calling glGetIntegerv");
    // Reads the limit from the GL context current on the calling thread; the log line above
    // records which thread asked.
    GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
    return maxTextureSize[0];
  }

  public static Bitmap resizeBitmap(Bitmap bitmap, int maxWidth, int maxHeight, boolean canCrop) {
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();

    // Scales when cropping is not allowed or either side exceeds its bound. The smaller ratio
    // keeps the aspect and fits both bounds: 4000x3000 into 1000x1000 uses 0.25, giving 1000x750.
    // Without canCrop a smaller image is enlarged the same way, 800x600 becoming 1000x750.
    if (!canCrop || width > maxWidth || height > maxHeight) {
      Matrix matrix = new Matrix();
      float scalew = (float) maxWidth / width;
      float scaleh = (float) maxHeight / height;
      float scale = scalew < scaleh ? scalew : scaleh;
      matrix.preScale(scale, scale);

      Bitmap resized = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
      // createBitmap may return the same object; the input is recycled only when a new one was
      // made, so callers must use the returned bitmap.
      if (resized != bitmap) {
        bitmap.recycle();
        bitmap = resized;
      }
    }

    return bitmap;
  }
}
