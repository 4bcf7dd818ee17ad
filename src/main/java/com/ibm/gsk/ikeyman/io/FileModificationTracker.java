package com.ibm.gsk.ikeyman.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.CRC32;

/**
 * Remembers the state of a file when it is loaded (existence, time of last modification, length
 * and a CRC-32 of its content) and reports whether it changed since.
 */
public class FileModificationTracker {
	private final File m_file;
	private String m_loadedState;

	public FileModificationTracker(String absolutePath) {
		m_file = new File(absolutePath);
	}

	/**
	 * Records the file's present state as the loaded one.
	 */
	public void loaded() {
		m_loadedState = currentState();
	}

	/**
	 * @return true if the file was created, deleted or changed since loaded() was last called.
	 */
	public boolean needsRefresh() {
		return !currentState().equals(m_loadedState);
	}

	private String currentState() {
		if (!m_file.isFile()) {
			return "missing";
		}
		CRC32 crc = new CRC32();
		try {
			crc.update(Files.readAllBytes(m_file.toPath()));
		} catch (IOException e) {
			return "unreadable";
		}
		return m_file.lastModified() + ":" + m_file.length() + ":" + crc.getValue();
	}
}
