package ctd.util.resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class ScriptFile extends ResourceFile {
	private char[] buf;
	/**
	 * The same charset decodes in load and encodes in writeToStream. ISO-8859-1 maps every byte
	 * to one char and back, so a file in any encoding is written out as it is stored.
	 */
	private String encoding = "ISO-8859-1";
	File file;

	@Override
	public void setFileName(String fileName) {
		file = new File(fileName);
		exists = file.exists();
	}

	@Override
	public void load() throws IOException {
		if (exists && file.lastModified() != lastModi) {
			long modi = file.lastModified();
			InputStreamReader in = new InputStreamReader(
					new FileInputStream(file), encoding);
			// buf is sized by byte count. ISO-8859-1 decodes each byte to one char.
			int len = (int) file.length();
			buf = new char[len];
			// a single read may return only part of the file
			for (int n = 0, r; n < len && (r = in.read(buf, n, len - n)) > 0;)
				n += r;
			in.close();
			// set once the file is read, so a failed load is tried again
			lastModi = modi;
		}
	}

	@Override
	public boolean exists() {
		return exists;
	}

	@Override
	public String toString() {
		return buf == null ? "" : new String(buf);
	}

	@Override
	public InputStream getInputStream() {
		return null;
	}

	@Override
	public void writeToStream(OutputStream outs, boolean needClose)
			throws IOException {
		if (buf != null) {
			OutputStreamWriter out = new OutputStreamWriter(outs, encoding);
			out.write(buf, 0, buf.length);
			// Every write appends a newline after the content.
			out.write("\n");
			// Flushes even when outs stays open, so the writer's buffered bytes reach it.
			out.flush();
			if (needClose) {
				out.close();
			}
		}
	}
}
