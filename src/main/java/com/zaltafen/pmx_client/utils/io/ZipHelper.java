package com.zaltafen.pmx_client.utils.io;

import android.util.Log;

import com.zaltafen.server.communication.tools.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks downloaded zip archives (the non-file widgets) into a folder.
 */
public class ZipHelper {

    private static final String LOG_TAG = ZipHelper.class.getSimpleName();

    /**
     * Does nothing unless {@code zipFilePath} ends with ".zip" and exists. The zip is deleted
     * afterwards; on failure the target folder is removed too, so the widget is downloaded again.
     *
     * @return true if the archive was unpacked
     */
    public static boolean unzipIfPossible(String zipFilePath, String targetFolderPath) {
        // These checks run before the try, so a path that is rejected here is never deleted.
        if (!zipFilePath.endsWith(".zip") || !FileHelper.isFile(zipFilePath)) {
            return false;
        }
        // Set only after unzip returns, so any IOException leaves the result false.
        boolean isUnzipped = false;
        try {
            unzip(zipFilePath, targetFolderPath);
            isUnzipped = true;
        } catch (IOException e) {
            Log.e(LOG_TAG, ":: unzipIfPossible ::" + e, e);
            // Removes whatever was extracted before the failure, so no half-unpacked folder is
            // left.
            FileHelper.deleteFile(targetFolderPath);
        } finally {
            FileHelper.deleteFile(zipFilePath);
        }
        return isUnzipped;
    }

    private static void unzip(String zipFilePath, String targetFolderPath) throws IOException {
        File targetFolder = new File(targetFolderPath);
        // The trailing separator stops a sibling folder such as "target2" from passing the prefix
        // check for "target".
        String canonicalTarget = targetFolder.getCanonicalPath() + File.separator;
        ZipInputStream zipInput = new ZipInputStream(new FileInputStream(zipFilePath));
        try {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zipInput.getNextEntry()) != null) {
                File file = new File(targetFolder, entry.getName());
                // Zip slip: an entry like "../x" must not leave the target folder.
                if (!file.getCanonicalPath().startsWith(canonicalTarget)) {
                    throw new IOException("zip entry outside of the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // An archive may list a file before its folder or leave folder entries out, so
                    // the parent is created here.
                    file.getParentFile().mkdirs();
                    writeEntry(zipInput, file, buffer);
                }
            }
        } finally {
            // Also closes the underlying file stream, even when extraction fails.
            IOUtils.closeInputStream(zipInput);
        }
    }

    private static void writeEntry(ZipInputStream zipInput, File file, byte[] buffer)
            throws IOException {
        OutputStream output = new FileOutputStream(file);
        try {
            int count;
            // read returns -1 at the end of the current entry; getNextEntry then moves to the next
            // entry.
            while ((count = zipInput.read(buffer)) > 0) {
                output.write(buffer, 0, count);
            }
        } finally {
            output.close();
        }
    }
}
