package com.ibm.gsk.ikeyman.gui.panels;

import com.ibm.gsk.ikeyman.keystore.ext.Details.DetailIdentifier;
import com.ibm.gsk.ikeyman.keystore.ext.Displayable;

/**
 * The summary of a certificate: who it was issued to and by, when it is valid, its key and its
 * signature.
 */
public class CertificateDetailsPanel extends DetailsPanel
{
	private static final long serialVersionUID = 1L;

	public CertificateDetailsPanel(Displayable displayable)
	{
		super(displayable, DetailIdentifier.KeySize, DetailIdentifier.KeyAlgorithm, DetailIdentifier.Version,
				DetailIdentifier.SerialNumber, DetailIdentifier.Subject, DetailIdentifier.IssuedBy,
				DetailIdentifier.Valid, DetailIdentifier.Fingerprint, DetailIdentifier.SignatureAlgorithm,
				DetailIdentifier.TrustStatus, DetailIdentifier.IpAddress, DetailIdentifier.DnsName,
				DetailIdentifier.EmailAddress);
	}
}
