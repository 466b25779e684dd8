/*
 * Hands out files in the app's external "tmp" directory, which getTempDir resolves once and caches
 * in tempDir. getTempFile picks a name not yet present, and clear deletes everything under the
 * directory, recursing into subdirectories.
 */
package androidx.util.io;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class TempFileManager {

	private File tempDir;
	private Context context;

	public TempFileManager(Context context) {
		this.context = context;
	}

	public File getTempDir() throws IOException {

		if (tempDir == null) {
			tempDir = context.getExternalFilesDir("tmp");

			// A null here means external storage is unavailable, so nothing is cached and the next
			// call tries again.
			if (tempDir == null) {
				throw new IOException("Error accessing SD card");
			}

			if (tempDir.exists()) {
				if (!tempDir.isDirectory()) {
					tempDir.delete();
					tempDir.mkdirs();
				} else {
					tempDir.mkdirs();
				}
			} else {
				tempDir.mkdirs();
			}
		}

		return tempDir;
	}

	public File getTempFile(String name) throws IOException {
		File file;
		int postfix = 0;

		// Tries name, then 1_name, 2_name and so on; with name and 1_name present it returns
		// 2_name without creating it.
		do {
			if (postfix == 0) {
				file = new File(getTempDir(), name);
			} else {
				file = new File(getTempDir(), Integer.toString(postfix) + "_"
						+ name);
			}

			postfix++;

		} while (file.exists());

		return file;
	}

	private void rmdir(File f) throws IOException {
		if (f.isDirectory()) {
			for (File c : f.listFiles()) {
				rmdir(c);
			}
		}

		if (!f.delete()) {
			throw new IOException("Could not delete " + f);
		}
	}

	final public void clear() throws IOException {

		for (File c : getTempDir().listFiles()) {
			rmdir(c);
		}
	}
}
