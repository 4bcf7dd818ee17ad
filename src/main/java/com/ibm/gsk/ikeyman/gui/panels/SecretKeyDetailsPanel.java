package com.ibm.gsk.ikeyman.gui.panels;

import com.ibm.gsk.ikeyman.keystore.ext.Details.DetailIdentifier;
import com.ibm.gsk.ikeyman.keystore.ext.Displayable;

/**
 * The summary of a secret key: its algorithm and size.
 */
public class SecretKeyDetailsPanel extends DetailsPanel
{
	private static final long serialVersionUID = 1L;

	public SecretKeyDetailsPanel(Displayable displayable)
	{
		super(displayable, DetailIdentifier.KeyAlgorithm, DetailIdentifier.SecretKeySize);
	}
}
