package com.ibm.gsk.ikeyman.messages;

/**
 * Stable names of dialog components (set with setName), for automated GUI tests.
 */
public enum ControlNames {
	CertificateDetailsDialog,
	CertificateDetailsDialogViewDetailsButton,
	CertificateDetailsDialogDefaultCertCheckbox,
	CertificateDetailsDialogTrustedCertCheckbox,
	CertificateDetailsTreeDialog,
	CertificateDetailsTreeDialogValueLabel,
	CertificateDetailsTreeDialogFieldLabel,
	OKButton,
	ResetButton,
	CancelButton;
}
