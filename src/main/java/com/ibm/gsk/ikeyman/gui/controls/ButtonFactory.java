package com.ibm.gsk.ikeyman.gui.controls;

import com.ibm.gsk.ikeyman.messages.ControlNames;

import java.awt.event.KeyEvent;

import javax.swing.AbstractButton;
import javax.swing.JButton;

/**
 * Builds buttons from message texts that carry a mnemonic marker: an '&amp;' before the
 * mnemonic character ("View &amp;Details" underlines D); "&amp;&amp;" stands for a plain '&amp;'.
 */
public class ButtonFactory
{
	/**
	 * @return a button showing the text without its marker, with the marked mnemonic and the
	 *         given component name
	 */
	public static JButton getButton(String textWithMnemonic, ControlNames name)
	{
		JButton button = new JButton(stripMnemonic(textWithMnemonic));
		setMnemonic(button, textWithMnemonic);
		button.setName(name.toString());
		return button;
	}

	/**
	 * @return the text without the marker
	 */
	static String stripMnemonic(String textWithMnemonic)
	{
		if (textWithMnemonic == null)
		{
			return null;
		}
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < textWithMnemonic.length(); i++)
		{
			char c = textWithMnemonic.charAt(i);
			if (c == '&' && i + 1 < textWithMnemonic.length())
			{
				c = textWithMnemonic.charAt(++i);
			}
			text.append(c);
		}
		return text.toString();
	}

	/**
	 * Gives the button the marked character as mnemonic and underlines it; a text without a
	 * marked character leaves the button without one.
	 */
	static void setMnemonic(AbstractButton button, String textWithMnemonic)
	{
		if (textWithMnemonic == null)
		{
			return;
		}
		int index = 0;
		for (int i = 0; i < textWithMnemonic.length(); i++, index++)
		{
			if (textWithMnemonic.charAt(i) == '&' && i + 1 < textWithMnemonic.length())
			{
				char c = textWithMnemonic.charAt(++i);
				if (c != '&')
				{
					button.setMnemonic(KeyEvent.getExtendedKeyCodeForChar(c));
					button.setDisplayedMnemonicIndex(index);
					return;
				}
			}
		}
	}
}
