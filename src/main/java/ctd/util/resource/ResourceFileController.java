/*
 * Maps a dotted name under a base directory to a ResourceFile of a caller-chosen subclass and
 * reloads it on every request. Instances are cached by name. Only files that existed when first
 * requested are cached, so a missing one gets a fresh instance on each call.
 */
package ctd.util.resource;

import java.io.IOException;
import java.util.HashMap;

public class ResourceFileController {
	private String sBasePath = "";

	public ResourceFileController(String sBasePath) {
		this.sBasePath = sBasePath;
	}

	/**
	 * Static and keyed by name alone, so all controllers share it, and a hit ignores oCls and the
	 * base path.
	 */
	private static HashMap<String, ResourceFile> oCacheFiles = new HashMap<String, ResourceFile>();

	/**
	 * The last dotted segment is the extension. For example, base "/r" with "a.b.js" maps to
	 * "/r/a/b.js" with postfix "js"; a name without a dot has no postfix.
	 */
	public ResourceFile getResourceFile(String sClsName, Class oCls)
			throws InstantiationException, IllegalAccessException, IOException {
		ResourceFile oResFile = findInCache(sClsName);
		if (oResFile == null) {
			int p = sClsName.lastIndexOf(".");
			String sPrefix = p < 0 ? sClsName : sClsName.substring(0, p);
			String sPostfix = p < 0 ? "" : sClsName.substring(p + 1);
			String sFileName = sBasePath + "/"
					+ sPrefix.replaceAll("\\.", "/") + (p < 0 ? "" : "." + sPostfix);
			// oCls must be a ResourceFile subclass with an accessible no-argument constructor.
			oResFile = (ResourceFile) oCls.newInstance();
			oResFile.setFileName(sFileName);
			oResFile.setPostfix(sPostfix);
			if (oResFile.exists()) {
				putIntoCache(sClsName, oResFile);
			}
		}
		oResFile.load();
		return oResFile;
	}

	private ResourceFile findInCache(String sClsName) {
		if (oCacheFiles.containsKey(sClsName)) {
			return oCacheFiles.get(sClsName);
		}else{
			return null;
		}
	}

	private void putIntoCache(String sClsName, ResourceFile oResFile) {
		oCacheFiles.put(sClsName, oResFile);
	}

}
