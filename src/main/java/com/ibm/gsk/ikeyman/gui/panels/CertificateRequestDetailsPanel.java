package com.ibm.gsk.ikeyman.gui.panels;

import com.ibm.gsk.ikeyman.keystore.ext.Details.DetailIdentifier;
import com.ibm.gsk.ikeyman.keystore.ext.Displayable;

/**
 * The summary of a certificate request: the requested subject and names, the key and the
 * signature.
 */
public class CertificateRequestDetailsPanel extends DetailsPanel
{
	private static final long serialVersionUID = 1L;

	public CertificateRequestDetailsPanel(Displayable displayable)
	{
		super(displayable, DetailIdentifier.KeySize, DetailIdentifier.KeyAlgorithm, DetailIdentifier.Subject,
				DetailIdentifier.Fingerprint, DetailIdentifier.SignatureAlgorithm, DetailIdentifier.IpAddress,
				DetailIdentifier.DnsName, DetailIdentifier.EmailAddress);
	}
}
