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
	 * The same charset decodes in load and encodes in writeToStream.
	 */
	private String encoding = "Cp1252";
	File file;

	@Override
	public void setFileName(String fileName) {
		file = new File(fileName);
		exists = file.exists();
	}

	@Override
	public void load() throws IOException {
		if (exists && file.lastModified() != lastModi) {
			lastModi = file.lastModified();
			InputStreamReader in = new InputStreamReader(
					new FileInputStream(file), encoding);
			// buf is sized by byte count. Cp1252 decodes each byte to one char.
			int len = (int) file.length();
			buf = new char[len];
			in.read(buf);
			in.close();
		}
	}

	@Override
	public boolean exists() {
		return exists;
	}

	@Override
	public String toString() {
		return new String(buf);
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
