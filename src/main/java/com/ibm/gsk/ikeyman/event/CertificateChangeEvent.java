package com.ibm.gsk.ikeyman.event;

import java.util.EventObject;

/**
 * Tells that the user changed the trust or default status of the entry with the given label.
 */
public class CertificateChangeEvent extends EventObject
{
	private static final long serialVersionUID = 1L;

	/** The status that was changed. */
	public enum ChangeType
	{
		TRUST_STATUS, DEFAULT_STATUS;
	}

	private final String m_label;

	private final ChangeType m_type;

	private final boolean m_newValue;

	public CertificateChangeEvent(Object source, String label, ChangeType type, boolean newValue)
	{
		super(source);
		m_label = label;
		m_type = type;
		m_newValue = newValue;
	}

	/** @return the label of the changed entry */
	public String getLabel()
	{
		return m_label;
	}

	/** @return which status changed */
	public ChangeType getChangeType()
	{
		return m_type;
	}

	/** @return the status the entry should now have */
	public boolean getNewValue()
	{
		return m_newValue;
	}
}
