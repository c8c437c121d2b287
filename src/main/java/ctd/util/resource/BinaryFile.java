/*
 * Keeps a file's raw bytes in memory and serves them as a stream or writes them to an output
 * stream. load rereads the file only when its modification time differs from the last one loaded.
 * setFileName must run before load, and the existence flag is fixed at that call.
 */
package ctd.util.resource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BinaryFile extends ResourceFile {

	byte[] buf;
	File file;

	@Override
	public void setFileName(String fileName) {
		file = new File(fileName);
		exists = file.exists();
	}

	@Override
	public boolean exists() {
		return exists;
	}

	@Override
	public InputStream getInputStream() {
		return new ByteArrayInputStream(buf);
	}

	@Override
	public void load() throws IOException {
		if (exists && file.lastModified() != lastModi) {
			long modi = file.lastModified();
			InputStream in = new FileInputStream(file);
			int len = (int) file.length();
			buf = new byte[len];
			in.read(buf);
			in.close();
			// set once the file is read, so a failed load is tried again
			lastModi = modi;
		}
	}

	@Override
	public void writeToStream(OutputStream outs, boolean needClose)
			throws IOException {
		// Until a load has read the file, nothing is written and the stream is left open.
		if (buf != null) {
			outs.write(buf, 0, buf.length);
			if (needClose) {
				outs.flush();
				outs.close();
			}
		}
	}
}
