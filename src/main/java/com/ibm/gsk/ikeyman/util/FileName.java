package com.ibm.gsk.ikeyman.util;

import java.io.File;

/**
 * A file path as a value, with its extension. The extension includes its dot (".kdb") and is
 * empty when the last path element has no dot after its first character.
 */
public class FileName {
	private final String m_path;

	public FileName(String path) {
		if (path == null) {
			throw new NullPointerException("file name");
		}
		m_path = path;
	}

	private int extensionStart() {
		int nameStart = m_path.lastIndexOf(File.separatorChar) + 1;
		int dot = m_path.lastIndexOf('.');
		return dot > nameStart ? dot : -1;
	}

	public String getFileExtension() {
		int dot = extensionStart();
		return dot < 0 ? "" : m_path.substring(dot);
	}

	/**
	 * @param extension the new extension with its dot, e.g. ".rdb".
	 * @return the same path with its extension replaced (or added).
	 */
	public FileName changeExtension(String extension) {
		int dot = extensionStart();
		return new FileName((dot < 0 ? m_path : m_path.substring(0, dot)) + extension);
	}

	public String toString() {
		return m_path;
	}

	public boolean equals(Object o) {
		return o instanceof FileName && new File(m_path).getAbsoluteFile().equals(new File(((FileName) o).m_path).getAbsoluteFile());
	}

	public int hashCode() {
		return new File(m_path).getAbsoluteFile().hashCode();
	}
}
