package com.zaltafen.pmx_client.utils.download;

import com.zaltafen.pmx_client.utils.io.DecryptionInputStream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Download helper for page files: every chunk is encrypted with the transform that
 * DecryptionInputStream reverses, keyed by its offset in the file.
 */
public class EncryptedDownloadHelper extends DownloadHelper {

	private OutputStream mFileStream;
	private long mPosition;

	@Override
	protected void writeFileOnDisk(OutputStream fileStream, byte[] buffer, int byteToRead) throws IOException {
		// A new stream is a new file (a retry reuses this helper), which starts at offset 0.
		if (fileStream != mFileStream) {
			mFileStream = fileStream;
			mPosition = 0;
		}
		// Encrypts the buffer in place before it is written. mPosition must advance by exactly the
		// bytes written, or later chunks get the wrong key.
		DecryptionInputStream.transform(buffer, 0, byteToRead, mPosition);
		mPosition += byteToRead;
		super.writeFileOnDisk(fileStream, buffer, byteToRead);
	}
}
