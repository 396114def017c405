/*
 * Copies an input stream into the file at the given path in 1000-byte chunks until read stops
 * returning bytes, then closes the file but not the input stream.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamCopier {
	public static void copyStreamToFile(InputStream i,
			String bugDirectory) throws IOException {
		BufferedInputStream bis = new BufferedInputStream(i);
		FileOutputStream fos = new FileOutputStream(bugDirectory);
		byte[] data = new byte[1000];
		int l;
		while ((l = bis.read(data, 0, 1000)) > 0)
			fos.write(data, 0, l);

		fos.close();
	}

}
