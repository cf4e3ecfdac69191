/*
 * Reads and writes whole files in memory through readAll, for exported logs, report images and the
 * firmware image shipped in the assets. Failures go two ways: helpers declaring IOException pass
 * it on, while ensureDirectory, gzipFile and saveBitmap only log it and return. The firmware
 * helpers use the first asset in the firmware folder; its name gives the version through
 * AppUtils.versionCode, and its bytes are cached in a static field after the first successful
 * read.
 */
package com.dorravex.bosch.tdl.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

/**
 * File helpers for the exported logs, the report assets and the firmware update image.
 */
public class FileUtils {

    private static final String TAG = FileUtils.class.getSimpleName();

    /**
     * Folder of the firmware update image in the assets. The image is named after its version,
     * e.g. "tdl_1.4.0.bin".
     */
    private static final String FIRMWARE_DIR = "firmware";

    private static byte[] firmwareImage;

    public static void ensureDirectory(File dir) {
        // isDirectory is checked first because mkdirs returns false for a folder that already
        // exists, which would otherwise be logged as a failure.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            LogUtils.logError(TAG, "Could not create " + dir);
        }
    }

    /**
     * Same test as ensureDirectory but throws, for callers that cannot go on without the folder.
     */
    public static void createDirectory(File dir) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Could not create " + dir);
        }
    }

    public static void writeText(File file, String text) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            // Always UTF-8; an existing file is truncated and overwritten.
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    public static String readFile(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            // Decodes as UTF-8, matching writeText.
            return new String(readAll(in), StandardCharsets.UTF_8);
        }
    }

    /** The text of an asset, or null when it is missing. */
    public static String readAssetText(Context context, String path) {
        try (InputStream in = context.getAssets().open(path)) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Any I/O error, not only a missing asset, gives null.
            return null;
        }
    }

    /** Writes src gzipped to dst; on failure dst is left missing or empty. */
    public static void gzipFile(String src, String dst) {
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new GZIPOutputStream(new FileOutputStream(dst))) {
            // The whole source is held in memory before it is compressed.
            out.write(readAll(in));
        } catch (IOException e) {
            LogUtils.logError(TAG, "Could not gzip " + src, e);
        }
    }

    /** Saves the bitmap as PNG under dir/name and returns that file. */
    public static File saveBitmap(Bitmap bitmap, File dir, String name) {
        File file = new File(dir, name);
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect; the file is returned even when
            // writing failed, possibly empty or partial.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            LogUtils.logError(TAG, "Could not save " + file, e);
        }
        return file;
    }

    /** The version of the shipped firmware image on the scale of BleDeviceInfo.getVersionCode(); 0 without one. */
    public static long getFirmwareVersion(Context context) {
        String name = firmwareAsset(context);
        // The whole asset path is parsed: "firmware/tdl_1.4.0.bin" gives "1.4.0" and so 1004000,
        // as the folder name holds no digits.
        return name != null ? AppUtils.versionCode(name) : 0;
    }

    /** The shipped firmware image (read once), or null without one. */
    public static synchronized byte[] readFirmwareImage(Context context) {
        // Synchronized so concurrent callers read the asset only once; a failed read leaves the
        // cache null, and the next call tries again.
        if (firmwareImage == null) {
            String name = firmwareAsset(context);
            if (name != null) {
                try (InputStream in = context.getAssets().open(name)) {
                    firmwareImage = readAll(in);
                } catch (IOException e) {
                    LogUtils.logError(TAG, "Could not read " + name, e);
                }
            }
        }
        // Every caller receives the same cached array, so writing into it changes the image for
        // all later callers.
        return firmwareImage;
    }

    public static byte[] readFirmware(Context context) {
        return readFirmwareImage(context);
    }

    /** The asset path of the firmware image, or null when none is shipped. */
    private static String firmwareAsset(Context context) {
        try {
            String[] names = context.getAssets().list(FIRMWARE_DIR);
            // Only the first listed name is used, so with several images the listing order
            // decides.
            return names != null && names.length > 0 ? FIRMWARE_DIR + "/" + names[0] : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int size;
        // Reads in 4 KB chunks until the stream reports its end.
        while ((size = in.read(buffer)) > 0) {
            out.write(buffer, 0, size);
        }
        return out.toByteArray();
    }
}
