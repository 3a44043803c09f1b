package com.quavovia.mesh;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * A random id made on first use and kept in a file, so it stays the same for this installation.
 */
public class Installation {
	private static final String FILE = "INSTALLATION";

	/**
	 * Synchronized so that concurrent first calls cannot each write a different id. File errors
	 * come out as an unchecked RuntimeException.
	 */
	public static synchronized String id(Context ctx) {
		File f = new File(ctx.getFilesDir(), FILE);
		try {
			if (!f.exists()) {
				FileOutputStream out = new FileOutputStream(f);
				out.write(UUID.randomUUID().toString().getBytes());
				out.close();
			}
			// Reads back what was written, so the first call returns the same string as every
			// later one.
			return new String(IOUtil.readFile(f.getPath()));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
