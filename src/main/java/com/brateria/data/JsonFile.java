/*
 * Persists one object as JSON in a single file whose name carries the app version code, so data
 * written by another app version is not read. Construction creates the file empty if needed, and
 * an empty file stands for no value. Every instance method is synchronized, so load, save and
 * clear on one instance never interleave.
 */
package com.brateria.data;

import android.content.Context;

import com.google.common.base.Preconditions;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.brateria.util.ApplicationUtils;
import com.brateria.util.FileUtils;
import com.brateria.util.GsonUtils;
import com.brateria.util.IoUtils;
import com.brateria.util.TaggedLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;

/**
 * Utility for storing and retrieving serialized json in the disk.
 */
public class JsonFile<T> {

    private static final Gson gson = GsonUtils.uniqueInstance();
    private static final String VER = ".v";
    private static final TaggedLog log = TaggedLog.of(JsonFile.class);

    private final Type type;
    private final File file;

    public JsonFile(Context context, String cacheName, Type type) {
        // ".v" separates the name from the version: cacheName "feed" with version 42 gives
        // "feed.v42"; forbidding it in the name keeps that split unambiguous.
        Preconditions.checkArgument(cacheName.indexOf(VER) < 0, "key cannot contain '" + VER + "'");
        File cacheDir = FileUtils.searchDirectoryFor(context, false, true, true, null);
        try {
            if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) {
                throw new IOException("inaccessible directory '" + cacheDir.getAbsolutePath() + "'");
            }
            final int appVer = ApplicationUtils.buildVersionCode(context);
            file = new File(cacheDir, cacheName + VER + appVer);
            if (!file.exists()) {
                // cache version mismatch
                FileUtils.cleanPrefixFiles(cacheDir, cacheName + VER);
            }
            // createNewFile does nothing when the file already exists; a new file starts empty,
            // and load reads that as null.
            file.createNewFile();
            if (!file.isFile() || !file.canWrite()) {
                throw new IOException("unwriteable file '" + file.getAbsolutePath() + "'");
            }
        } catch (IOException e) {
            throw new RuntimeException("error opening file '" + cacheName + "'", e);
        }
        this.type = type;
    }

    public synchronized void clear() {
        try {
            // Opening with append false truncates the file to zero length, which load treats as no
            // value.
            new FileOutputStream(file, false).close();
        } catch (IOException e) {
            log.e("clear() error '" + file.getAbsolutePath() + "'", e);
        }
    }

    public synchronized T load() {
        if (file.length() < 1)
            return null;
        InputStreamReader reader = null;
        try {
            reader = new InputStreamReader(new FileInputStream(file), IoUtils.UTF_8);
            return gson.fromJson(reader, type);
        } catch (JsonParseException e) {
            log.e("load() json error '" + file.getAbsolutePath() + "'", e);
            // The reader is closed before clear truncates the file it is reading.
            IoUtils.closeQuietly(reader);
            clear();
        } catch (IOException e) {
            log.e("load() error '" + file.getAbsolutePath() + "'", e);
        } finally {
            IoUtils.closeQuietly(reader);
        }
        return null;
    }

    public synchronized void save(final T object) {
        OutputStreamWriter writer = null;
        try {
            // Append false makes every save replace the previous contents.
            writer = new OutputStreamWriter(new FileOutputStream(file, false), IoUtils.UTF_8);
            gson.toJson(object, type, writer);
        } catch (IOException e) {
            log.e("save() error '" + file.getAbsolutePath() + "'", e);
        } finally {
            IoUtils.closeQuietly(writer);
        }
    }

}
