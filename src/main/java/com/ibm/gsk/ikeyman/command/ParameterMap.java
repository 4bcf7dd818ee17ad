package com.ibm.gsk.ikeyman.command;

import com.ibm.gsk.ikeyman.keystore.ext.DatabaseDescriptorFactory.DatabaseDescriptor;

import java.util.HashMap;

/**
 * Parameter values by name (String, DatabaseType, Boolean or Integer), plus the source and target
 * database descriptors they were taken from.
 */
public class ParameterMap extends HashMap<Constants.Parameter, Object> {
	private static final long serialVersionUID = 1L;

	private DatabaseDescriptor m_sourceDescriptor;
	private DatabaseDescriptor m_targetDescriptor;

	public void setSourceDescriptor(DatabaseDescriptor descriptor) {
		m_sourceDescriptor = descriptor;
	}

	public void setTargetDescriptor(DatabaseDescriptor descriptor) {
		m_targetDescriptor = descriptor;
	}
}
