package com.ibm.gsk.ikeyman.event;

import java.util.EventListener;

/**
 * Receives the trust or default status changes the user makes on an entry.
 */
public interface CertificateChangeListener extends EventListener
{
	public void certificateChanged(CertificateChangeEvent e);
}
