/*
 * Streams a URL to a file on disk. Bytes are first written under the target name plus "_dip". Once
 * the whole stream is copied, the file is renamed to its final name and unzipped if possible.
 * cancel() can be called from another thread and stops the copy at the next read. A cancelled
 * download is logged, is not rethrown, and never gets renamed. Other errors are logged and
 * rethrown. Streams and the connection are closed in every case.
 */
package com.zaltafen.pmx_client.utils.download;

import android.util.Log;

import com.zaltafen.pmx_client.exceptions.CancellationException;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.utils.io.ZipHelper;
import com.zaltafen.server.communication.tools.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadHelper {

	public static final String SUFFIX_DOWNLOAD_IN_PROGESS = "_dip"; // dip -
																	// download
																	// in
																	// progess
	private static final String LOG_TAG = DownloadHelper.class.getSimpleName();

	private volatile boolean mIsCancelled;

	/**
	 * Opens a connection first, then writes it to disk. The connection is set up before the try
	 * block in the private overload, so connect failures propagate without being logged there.
	 */
	public void downloadAndWriteFileOnDisk(String downloadUrl, String filePath) throws Exception {
		HttpURLConnection urlConnection = getConnectedHttpURLConnection(downloadUrl);
		downloadAndWriteFileOnDisk(filePath, urlConnection);
	}

	private HttpURLConnection getConnectedHttpURLConnection(String downloadUrl) throws IOException {
		URL url = new URL(downloadUrl);
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		// Only the connect timeout is set; reads use the connection's default timeout.
		urlConnection.setConnectTimeout(NetworkHelper.TIMEOUT_URL_CONNECTION);
		urlConnection.connect();
		return urlConnection;
	}

	private void downloadAndWriteFileOnDisk(String filePath, HttpURLConnection urlConnection) throws Exception {
		// filePath must contain File.separator, or lastIndexOf returns -1 and substring throws
		// before anything is opened.
		String parentFolder = filePath.substring(0, filePath.lastIndexOf(File.separator));
		FileHelper.createDirectory(parentFolder);
		InputStream input = null;
		OutputStream output = null;
		try {
			input = urlConnection.getInputStream();
			// The in-progress suffix means a partial file never carries the final name.
			output = new FileOutputStream(filePath + SUFFIX_DOWNLOAD_IN_PROGESS);
			downloadAndWriteFileOnDisk(input, output);
			removeDipSuffixFromFileName(filePath);
		} catch (CancellationException e) {
			Log.w(LOG_TAG, ":: downloadAndWriteFileOnDisk ::" + e.getMessage());
		} catch (Exception e) {
			Log.e(LOG_TAG, ":: downloadAndWriteFileOnDisk ::", e);
			throw e;
		} finally {
			IOUtils.closeInputStream(input);
			IOUtils.closeOutputStream(output);
			urlConnection.disconnect();
		}
	}

	private void removeDipSuffixFromFileName(String filePath) {
		// Only the last path segment is passed as the new name.
		String fileName = filePath.substring(filePath.lastIndexOf(File.separator) + 1, filePath.length());
		FileHelper.renameFile(filePath + SUFFIX_DOWNLOAD_IN_PROGESS, fileName);
		// Example: "/x/ed.zip" is unzipped into "/x/ed". The unzip runs only after the rename, so
		// it reads the finished file.
		ZipHelper.unzipIfPossible(filePath, filePath.replace(".zip", ""));
	}

	// FIXME: don't throw exception - check for cancellation before calling
	// downloadAndWriteFileOnDisk
	private void downloadAndWriteFileOnDisk(InputStream contentStream, OutputStream fileStream) throws IOException,
			CancellationException {
		byte buffer[] = new byte[1024];
		int byteToRead;

		// The flag is checked after each read, so the chunk read when cancel happens is thrown
		// away and not written.
		while ((byteToRead = contentStream.read(buffer)) > 0) {
			if (isCancelled()) {
				throw new CancellationException();
			} else {
				writeFileOnDisk(fileStream, buffer, byteToRead);
			}
		}
	}

	private boolean isCancelled() {
		return mIsCancelled;
	}

	/**
	 * Protected, so a subclass can change how each chunk is written.
	 */
	protected void writeFileOnDisk(OutputStream fileStream, byte buffer[], int byteToRead) throws IOException {
		fileStream.write(buffer, 0, byteToRead);
	}

	public void cancel() {
		// The field is volatile, so the download loop on another thread sees this write.
		mIsCancelled = true;
	}

}
