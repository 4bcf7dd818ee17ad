package com.ibm.gsk.ikeyman.gui.panels;

import com.ibm.gsk.ikeyman.gui.GUIConstants;
import com.ibm.gsk.ikeyman.gui.controls.ButtonFactory;
import com.ibm.gsk.ikeyman.messages.ControlNames;
import com.ibm.gsk.ikeyman.messages.Messages;

import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * A row holding the OK, Reset and Cancel buttons asked for, in that order. Each button's action
 * command is the name of its GUIConstants.Actions constant.
 */
public class OKResetCancelButtonPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	private final List<JButton> m_buttons = new ArrayList<JButton>();

	private JButton m_okBtn;

	public OKResetCancelButtonPanel(GUIConstants.Actions... actions)
	{
		setLayout(new FlowLayout(FlowLayout.CENTER, 10, 0));
		for (GUIConstants.Actions action : GUIConstants.Actions.values())
		{
			for (GUIConstants.Actions wanted : actions)
			{
				if (wanted == action)
				{
					JButton button = createButton(action);
					button.setActionCommand(action.name());
					m_buttons.add(button);
					add(button);
					break;
				}
			}
		}
	}

	private JButton createButton(GUIConstants.Actions action)
	{
		switch (action)
		{
			case OK:
				m_okBtn = ButtonFactory.getButton(Messages.getStringWithMnemonics("Label.OK"), ControlNames.OKButton); //$NON-NLS-1$
				return m_okBtn;
			case RESET:
				return ButtonFactory.getButton(Messages.getStringWithMnemonics("Label.Reset"), ControlNames.ResetButton); //$NON-NLS-1$
			default:
				return ButtonFactory.getButton(Messages.getStringWithMnemonics("Label.Cancel"), ControlNames.CancelButton); //$NON-NLS-1$
		}
	}

	/**
	 * Adds the listener to every button of the row.
	 */
	public void addActionListener(ActionListener l)
	{
		for (JButton button : m_buttons)
		{
			button.addActionListener(l);
		}
	}

	/**
	 * @return the OK button, or null when the row has none
	 */
	public JButton getOkBtn()
	{
		return m_okBtn;
	}
}
