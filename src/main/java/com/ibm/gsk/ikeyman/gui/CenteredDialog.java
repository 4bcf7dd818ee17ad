package com.ibm.gsk.ikeyman.gui;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

/**
 * Base of the dialogs: it centres itself on its owner and routes the action commands of its
 * button panel (the names of GUIConstants.Actions) to okHandler, resetHandler and cancelHandler.
 * Escape and the window's close button cancel. The dialog result stays CANCEL unless a handler
 * sets another.
 */
public abstract class CenteredDialog extends JDialog implements ActionListener
{
	private static final long serialVersionUID = 1L;

	private GUIConstants.DialogResult m_dialogResult = GUIConstants.DialogResult.CANCEL;

	public CenteredDialog(Frame owner)
	{
		super(owner);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				cancelHandler();
			}
		});
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), GUIConstants.Actions.CANCEL);
		getRootPane().getActionMap().put(GUIConstants.Actions.CANCEL, new AbstractAction()
		{
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e)
			{
				cancelHandler();
			}
		});
	}

	/**
	 * Centres the dialog on its owner, or on the screen when the owner is not showing.
	 */
	public void centerToParent()
	{
		setLocationRelativeTo(getOwner());
	}

	public void actionPerformed(ActionEvent e)
	{
		String command = e.getActionCommand();
		if (GUIConstants.Actions.OK.name().equals(command))
		{
			okHandler();
		}
		else if (GUIConstants.Actions.RESET.name().equals(command))
		{
			resetHandler();
		}
		else if (GUIConstants.Actions.CANCEL.name().equals(command))
		{
			cancelHandler();
		}
	}

	protected abstract void okHandler();

	protected abstract void resetHandler();

	/**
	 * Leaves the dialog without applying anything.
	 */
	protected void cancelHandler()
	{
		setDialogResult(GUIConstants.DialogResult.CANCEL);
		setVisible(false);
	}

	protected void setDialogResult(GUIConstants.DialogResult result)
	{
		m_dialogResult = result;
	}
}
