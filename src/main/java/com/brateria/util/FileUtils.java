package com.brateria.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import im.dasher.R;

public final class FileUtils {

  private static final TaggedLog log = TaggedLog.of(FileUtils.class);

  /**
   * Picks the external storage when external is set and it is mounted (else internal), its cache
   * dir when cache is set (else its files dir), adds subdir when non-null, and creates the
   * directory when create is set.
   */
  public static File searchDirectoryFor(Context context, boolean external, boolean cache,
      boolean create, String subdir) {
    File dir = null;
    if (external && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      dir = cache ? context.getExternalCacheDir() : context.getExternalFilesDir(null);
    }
    if (dir == null) {
      dir = cache ? context.getCacheDir() : context.getFilesDir();
    }
    if (subdir != null) {
      dir = new File(dir, subdir);
    }
    if (create && !dir.isDirectory() && !dir.mkdirs()) {
      log.w("could not create directory " + dir, null);
    }
    return dir;
  }

  public static long sizeOfDirectory(File dir) {
    long size = 0;
    File[] files = dir.listFiles();
    if (files != null) {
      for (File f : files) {
        size += f.isDirectory() ? sizeOfDirectory(f) : f.length();
      }
    }
    return size;
  }

  /**
   * Deletes everything inside dir, keeping dir itself.
   */
  public static void cleanDirectory(File dir) {
    File[] files = dir.listFiles();
    if (files != null) {
      for (File f : files) {
        if (f.isDirectory()) {
          cleanDirectory(f);
        }
        if (!f.delete()) {
          log.w("could not delete " + f, null);
        }
      }
    }
  }

  /**
   * Deletes the files in dir whose name starts with prefix.
   */
  public static void cleanPrefixFiles(File dir, String prefix) {
    File[] files = dir.listFiles();
    if (files != null) {
      for (File f : files) {
        if (f.getName().startsWith(prefix) && !f.delete()) {
          log.w("could not delete " + f, null);
        }
      }
    }
  }

  /**
   * A new empty JPEG file for the camera to write into, or null when it can't be created.
   */
  public static File createImageFile(Context context) {
    String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + "_";
    try {
      return File.createTempFile(name, ".jpg", searchDirectoryFor(context, true, false, true, "camera"));
    } catch (IOException e) {
      log.e("error creating image file", e);
      return null;
    }
  }

  /**
   * The file name.ext in the public Pictures/app-name directory, or null when the directory can't
   * be created.
   */
  public static File createImageDownloadFile(String name, String ext, Activity activity) throws IOException {
    File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
        activity.getString(R.string.app_name));
    if (!dir.isDirectory() && !dir.mkdirs()) {
      return null;
    }
    File file = new File(dir, name + "." + ext);
    if (!file.exists() && !file.createNewFile()) {
      return null;
    }
    return file;
  }

  /**
   * Tells the media scanner about the file, so it shows in the gallery.
   */
  public static void galleryAddPic(Context context, File file) {
    Intent scan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
    scan.setData(Uri.fromFile(file));
    context.sendBroadcast(scan);
  }

  private FileUtils() {}
}
