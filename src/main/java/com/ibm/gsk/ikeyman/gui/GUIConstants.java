package com.ibm.gsk.ikeyman.gui;

/**
 * Constants shared by the dialogs.
 */
public class GUIConstants
{
	/** The buttons a button panel can offer; the name is the button's action command. */
	public enum Actions
	{
		OK, RESET, CANCEL;
	}

	/** How a dialog was left. */
	public enum DialogResult
	{
		OK, CANCEL;
	}
}
