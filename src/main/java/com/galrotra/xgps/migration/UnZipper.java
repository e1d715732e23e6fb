/*
 * unzip starts an AsyncTask whose background step runs extract and turns an IOException into
 * false. Its post-execute step runs on the UI thread and reports only a true result. extract
 * streams the zip entry by entry, checks that each entry's resolved path lies inside the
 * destination, creates directories, and copies file data through FileUtils.copyFile. The paths and
 * listener are fixed at construction, so each unzip call repeats the same extraction in a new
 * task.
 */
package com.galrotra.xgps.migration;

import android.os.AsyncTask;

import com.briritia.utils.Log;
import com.galrotra.coredata.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts the zip file zipFileName found in zipFileDirectory into destinationDirectory, off the
 * UI thread. The listener is called on the UI thread when every entry is written; on failure the
 * error is logged and the listener is not called.
 */
public class UnZipper {

    private static final String TAG = "UnZipper";

    public interface IUnzipListener {
        void onUnzipComplete(String zipFilePath);
    }

    private final String zipFilePath;
    private final String destinationDirectory;
    private final IUnzipListener listener;

    public UnZipper(String zipFileName, String zipFileDirectory, String destinationDirectory, IUnzipListener listener) {
        this.zipFilePath = new File(zipFileDirectory, zipFileName).getPath();
        this.destinationDirectory = destinationDirectory;
        this.listener = listener;
    }

    public void unzip() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    extract();
                    return true;
                } catch (IOException e) {
                    Log.e(TAG, "Failed to unzip " + zipFilePath, e);
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // A false result, already logged in the background step, ends here with no call; a
                // null listener is also allowed.
                if (success && listener != null) {
                    listener.onUnzipComplete(zipFilePath);
                }
            }
        }.execute();
    }

    private void extract() throws IOException {
        ZipInputStream zipStream = new ZipInputStream(new FileInputStream(zipFilePath));
        try {
            ZipEntry entry;
            while ((entry = zipStream.getNextEntry()) != null) {
                File target = new File(destinationDirectory, entry.getName());
                String destinationPath = new File(destinationDirectory).getCanonicalPath();
                String targetPath = target.getCanonicalPath();
                // Rejects any entry whose resolved path leaves the destination. With destination
                // /data/out, an entry named ../x resolves to /data/x and throws. Appending the
                // separator stops /data/outside from passing the prefix test. The thrown
                // IOException ends the loop and leaves earlier entries on disk.
                if (!targetPath.equals(destinationPath) && !targetPath.startsWith(destinationPath + File.separator)) {
                    throw new IOException("Zip entry outside destination directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    // Creates the directories a file entry needs, even when the zip lists no
                    // directory entry for them.
                    target.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(target);
                    try {
                        // copyFile reads until -1, which ZipInputStream returns at the end of the
                        // current entry, so only this entry's bytes are written. copyFile leaves
                        // zipStream open for the next entry.
                        FileUtils.copyFile(zipStream, out);
                    } finally {
                        out.close();
                    }
                }
                zipStream.closeEntry();
            }
        } finally {
            zipStream.close();
        }
    }
}
