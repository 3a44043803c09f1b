/*
 * Inflates zlib-compressed bytes into a new array and returns an empty array if reading fails.
 */
package com.quavovia.mesh;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.InflaterInputStream;

public class Zlib {
  private static byte[] buf = new byte[1024];

	public static byte[] decompress(byte[] data)	{		
		byte[] output = new byte[0];
		
		try (InflaterInputStream is = new InflaterInputStream(new ByteArrayInputStream(data))) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int read;
			
			// The loop stops at the first read that returns zero or less; -1 marks the end of the
			// stream.
			do {
				read = is.read(buf);
				
				if (read > 0) {
					baos.write(buf, 0, read);
				}
			} while(read > 0);
			
			baos.close();
			output = baos.toByteArray();
		} catch(IOException ioe) {
			ioe.printStackTrace();
		}
		
		return output;
	}
}
