/*
 * Response that returns a map of file names to file contents; mask blanks the contents while
 * keeping the names.
 */
package pl.dortanex.mpos.tms.api;

import java.util.Map;

public class POSRemoteKeyInjectionResponse extends POSResponse {

	private static final long serialVersionUID = 937990823235972054L;

	private final Map<String, byte[]> fileMap;

	public Map<String, byte[]> getFileMap() {
		return fileMap;
	}

	public POSRemoteKeyInjectionResponse(final Map<String, byte[]> fileMap) {
		this.fileMap = fileMap;
	}

	/**
	 * The constructor keeps the map reference as given, so this replaces each value with an empty
	 * array in the caller's map. A null map throws here, and so does a map that rejects setValue.
	 */
	@Override
	public void mask() {
		super.mask();
		for (Map.Entry<String, byte[]> file : fileMap.entrySet()) {
			file.setValue(new byte[0]);
		}
	}
}
