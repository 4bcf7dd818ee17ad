package com.ibm.gsk.ikeyman.command;

import com.ibm.gsk.ikeyman.command.Constants.DatabaseType;
import com.ibm.gsk.ikeyman.keystore.ext.DatabaseDescriptorFactory.DescriptorType;

import javax.security.auth.callback.Callback;

/**
 * Asks a callback handler for the password of a database. The handler answers with a parameter
 * map holding Password (and, for CMS, optionally StashPassword and Expire), or leaves the map null
 * when the user cancels.
 */
public class KeymanPasswordCallback implements Callback {
	private final DatabaseType m_databaseType;
	private final DescriptorType m_descriptorType;
	private final String m_fileName;
	private final boolean m_create;
	private ParameterMap m_passwordMap;

	public KeymanPasswordCallback(DatabaseType databaseType, DescriptorType descriptorType, String fileName, boolean create) {
		m_databaseType = databaseType;
		m_descriptorType = descriptorType;
		m_fileName = fileName;
		m_create = create;
	}

	public DatabaseType getDatabaseType() {
		return m_databaseType;
	}

	public DescriptorType getDescriptorType() {
		return m_descriptorType;
	}

	public String getFileName() {
		return m_fileName;
	}

	/**
	 * @return true if the database is being created, so the password is a new one.
	 */
	public boolean isCreate() {
		return m_create;
	}

	public void setPasswordMap(ParameterMap map) {
		m_passwordMap = map;
	}

	/**
	 * @return the answer, or null if the prompt was cancelled.
	 */
	public ParameterMap getPasswordMap() {
		return m_passwordMap;
	}
}
