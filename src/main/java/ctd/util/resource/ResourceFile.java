/*
 * Base type for a resource file. It holds the name, extension, last load time and existence flag
 * that subclasses set, plus one content-type table keyed by extension that every instance shares.
 * Here load and writeToStream do nothing and getInputStream returns null, so subclasses override
 * them.
 */
package ctd.util.resource;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public abstract class ResourceFile {
	static Properties oContentTypes = new Properties();
	String fileName;
	/**
	 * Modification time of the last completed load; 0 until then, so the first load reads the
	 * file.
	 */
	long lastModi;
	String postFix = "";
	boolean exists;

	public static void setContentTypeMapping(String name, String type) {
		oContentTypes.put(name, type);
	}

	public static String getContentTypeMapping(String name) {
		return oContentTypes.getProperty(name);
	}

	public static void loadContentTypeMappingFile(String fileName)
			throws IOException {
		try (InputStream in = new BufferedInputStream(new FileInputStream(
				fileName))) {
			// Adds to or replaces entries in the shared table, keeping keys this file lacks.
			oContentTypes.load(in);
		}
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public boolean exists() {
		return exists;
	}

	public void setPostfix(String name) {
		this.postFix = name;
	}

	/**
	 * An unknown or empty extension gives "", never null.
	 */
	public String getContentType() {
		if (oContentTypes.containsKey(postFix)) {
			return oContentTypes.getProperty(postFix);
		} else {
			return "";
		}
	}

	public InputStream getInputStream() {
		return null;
	}


	public void load() throws IOException {
	}


	public void writeToStream(OutputStream outs, boolean needClose)throws IOException {
	}
	
	/**
	 * Closes outs after writing.
	 */
	public void writeToStream(OutputStream outs) throws IOException {
		this.writeToStream(outs,true);
	}
}
