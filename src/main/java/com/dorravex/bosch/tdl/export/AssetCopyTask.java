/*
 * Copies the bundled log_files asset tree into the directory passed as the first execute argument,
 * on the AsyncTask background thread. copyAssetDir recreates each directory level on disk and
 * recurses into subdirectories, and copyAssetFile copies each leaf entry byte for byte. The two
 * slash helpers join asset paths and file paths with a single separator. An IOException ends the
 * whole copy and is only logged, so a partial tree may remain.
 */
package com.dorravex.bosch.tdl.export;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import com.dorravex.bosch.tdl.util.FileUtils;
import com.dorravex.bosch.tdl.util.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetCopyTask extends AsyncTask<File, Void, Void> {

    private static final String TAG = AssetCopyTask.class.getSimpleName();

    private Context context;
    private AssetManager assets;

    public AssetCopyTask(Context context) {
        this.context = context;
        assets = this.context.getAssets();
    }

    /**
     * Needs a non-empty path; charAt on an empty string throws StringIndexOutOfBoundsException.
     */
    private String withTrailingSlash(String path) {
        if (path.charAt(path.length() - 1) != '/') {
            return path + "/";
        }
        return path;
    }

    private String withLeadingSlash(String path) {
        if (path.charAt(0) != '/') {
            return "/" + path;
        }
        return path;
    }

    @Override
    protected Void doInBackground(File... files) {
        try {
            // Only the first File argument is read; any further files are ignored.
            copyAssetDir("log_files", files[0], "log_files");
        } catch (IOException e) {
            LogUtils.logError(TAG, "Error while copy data to sdcard", e);
        }

        return null;
    }

    /**
     * Recursively copies an asset directory.
     *
     * @param assetDir  The asset directory to copy.
     * @param outputDir The directory to copy to.
     * @param relPath   The path below outputDir that receives the copy.
     * @return The path of the created directory.
     */
    private String copyAssetDir(String assetDir, File outputDir, String relPath) throws IOException {
        // Example: outputDir /sdcard/app with relPath log_files gives /sdcard/app/log_files; a
        // nested call with relPath log_files/x gives /sdcard/app/log_files/x.
        String dirName = outputDir + withLeadingSlash(relPath);
        File dir = new File(dirName);
        FileUtils.ensureDirectory(dir);

        final String[] assetList = assets.list(assetDir);
        for (String asset : assetList) {

            final String assetPath = withTrailingSlash(assetDir) + asset;
            // AssetManager.list returns an empty array for a plain file, so a zero-length listing
            // is copied as a file.
            if (assets.list(assetPath).length == 0) {
                copyAssetFile(assetPath, withTrailingSlash(dirName) + asset);
            } else {
                copyAssetDir(assetPath, outputDir, withTrailingSlash(relPath) + asset);
            }
        }
        return dirName;
    }

    /**
     * Copies the asset file assetFn to the file fn.
     */
    private void copyAssetFile(String assetFn, String fn) throws IOException {
        try (InputStream in = assets.open(assetFn); OutputStream out = new FileOutputStream(fn)) {
            int size;
            byte[] buffer = new byte[1024];
            // Copies in 1024-byte chunks until read returns -1 at the end of the stream;
            // try-with-resources closes both streams even if a write throws.
            while ((size = in.read(buffer)) > 0) {
                out.write(buffer, 0, size);
            }
        }
    }
}
