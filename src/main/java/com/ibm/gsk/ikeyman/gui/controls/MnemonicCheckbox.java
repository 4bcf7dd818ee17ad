package com.ibm.gsk.ikeyman.gui.controls;

import javax.swing.JCheckBox;

/**
 * A checkbox whose text may carry a mnemonic marker (see ButtonFactory): the marked character
 * becomes the mnemonic and the marker is not shown.
 */
public class MnemonicCheckbox extends JCheckBox
{
	private static final long serialVersionUID = 1L;

	@Override
	public void setText(String textWithMnemonic)
	{
		super.setText(ButtonFactory.stripMnemonic(textWithMnemonic));
		ButtonFactory.setMnemonic(this, textWithMnemonic);
	}
}
