/*
 * Displays a keystore entry's fields as a tree, with the selected field's value shown below it in
 * a read-only text area. initialize assembles a single-column layout through lazy getters.
 * getFieldTree asks the entry for its tree through toTree and registers this dialog as the tree's
 * selection listener. valueChanged then copies the second element of a selected node's Pair value
 * into the text area. OK records an OK dialog result and hides the dialog; nothing in the entry is
 * modified.
 */
package com.ibm.gsk.ikeyman.gui;

import com.ibm.gsk.ikeyman.gui.panels.ExpandableTree;
import com.ibm.gsk.ikeyman.gui.panels.OKResetCancelButtonPanel;
import com.ibm.gsk.ikeyman.keystore.ext.Details;
import com.ibm.gsk.ikeyman.keystore.ext.Displayable;
import com.ibm.gsk.ikeyman.keystore.ext.KeymanTree;
import com.ibm.gsk.ikeyman.messages.ControlNames;
import com.ibm.gsk.ikeyman.messages.Messages;
import com.ibm.gsk.ikeyman.util.Pair;

import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.border.BevelBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

public class CertificateDetailsTreeDialog extends CenteredDialog implements TreeSelectionListener
{

	private static final long serialVersionUID = 1L;

	private JPanel jContentPane = null;

	private JPanel jPanel = null;

	private JLabel nameLbl = null;

	private JLabel jLabel = null;

	private JSeparator jSeparator = null;

	private JScrollPane jScrollPane = null;

	private ExpandableTree fieldTree = null;

	private JSeparator jSeparator1 = null;

	private JLabel jLabel1 = null;

	private JScrollPane jScrollPane1 = null;

	private JTextArea valueArea = null;

	private JSeparator jSeparator2 = null;

	private OKResetCancelButtonPanel buttonPanel = null;

	/**
	 * Entry whose label titles the dialog and whose tree fills the field view; the getters read
	 * it, so the constructor sets it before initialize.
	 */
	private Displayable displayable;

	/**
	 * @param owner
	 */
	protected CertificateDetailsTreeDialog(Frame owner)
	{
		super(owner);
		initialize();
	}

	/**
	 * @param owner
	 */
	public CertificateDetailsTreeDialog(Frame owner, Displayable displayable)
	{
		super(owner);
		this.displayable = displayable;
		initialize();
	}

	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	private void initialize()
	{
		// No pack call follows, so this fixed size is the one the dialog opens with, and the two
		// weighted rows share any space beyond their preferred sizes.
		this.setSize(704, 428);
		this.setModal(true);
		this.setContentPane(getJContentPane());
		// Makes Enter inside the dialog trigger the OK button.
		this.getRootPane().setDefaultButton(getButtonPanel().getOkBtn());
		this.setTitle(displayable.get(Details.DetailIdentifier.Label));
		this.setName(ControlNames.CertificateDetailsTreeDialog.toString());
		this.centerToParent();
	}

	/**
	 * This method initializes jContentPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane()
	{
		if (jContentPane == null)
		{
			// Every component sits in column 1, in rows 0 header, 1 separator, 3 Field label, 4
			// tree, 5 separator, 6 Value label, 7 value area, 8 separator, 9 buttons; the empty
			// row 2 and the empty column 0 take no space.
			GridBagConstraints gridBagConstraints21 = new GridBagConstraints();
			gridBagConstraints21.gridx = 1;
			gridBagConstraints21.insets = new Insets(0, 0, 10, 0);
			gridBagConstraints21.gridy = 9;
			GridBagConstraints gridBagConstraints20 = new GridBagConstraints();
			gridBagConstraints20.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints20.gridy = 8;
			gridBagConstraints20.insets = new Insets(0, 0, 10, 0);
			gridBagConstraints20.gridx = 1;
			GridBagConstraints gridBagConstraints19 = new GridBagConstraints();
			gridBagConstraints19.gridx = 1;
			gridBagConstraints19.fill = GridBagConstraints.BOTH;
			gridBagConstraints19.weighty = 1.0;
			gridBagConstraints19.weightx = 1.0;
			gridBagConstraints19.insets = new Insets(0, 0, 10, 0);
			gridBagConstraints19.ipady = 40;
			gridBagConstraints19.ipadx = 150;
			gridBagConstraints19.gridy = 7;
			GridBagConstraints gridBagConstraints18 = new GridBagConstraints();
			gridBagConstraints18.gridx = 1;
			gridBagConstraints18.insets = new Insets(0, 0, 10, 0);
			gridBagConstraints18.gridy = 6;
			jLabel1 = new JLabel();
			jLabel1.setText(Messages.getString("Label.Value"));
			jLabel1.setName(ControlNames.CertificateDetailsTreeDialogValueLabel.toString());
			GridBagConstraints gridBagConstraints17 = new GridBagConstraints();
			gridBagConstraints17.gridx = 1;
			gridBagConstraints17.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints17.gridy = 5;
			gridBagConstraints17.insets = new Insets(0, 0, 10, 0);
			GridBagConstraints gridBagConstraints16 = new GridBagConstraints();
			// The tree and value scroll panes, rows 4 and 7, both fill in both directions with
			// equal weights, so they split extra space evenly. Their internal padding adds 150
			// pixels of width and 40 of height to each pane's size in the layout.
			gridBagConstraints16.fill = GridBagConstraints.BOTH;
			gridBagConstraints16.gridx = 1;
			gridBagConstraints16.weighty = 1.0;
			gridBagConstraints16.weightx = 1.0;
			gridBagConstraints16.insets = new Insets(0, 0, 10, 0);
			gridBagConstraints16.ipadx = 150;
			gridBagConstraints16.ipady = 40;
			gridBagConstraints16.gridy = 4;
			GridBagConstraints gridBagConstraints15 = new GridBagConstraints();
			gridBagConstraints15.gridy = 1;
			gridBagConstraints15.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints15.insets = new Insets(10, 0, 10, 0);
			gridBagConstraints15.gridx = 1;
			GridBagConstraints gridBagConstraints14 = new GridBagConstraints();
			gridBagConstraints14.gridx = 1;
			gridBagConstraints14.insets = new Insets(0, 0, 10, 0);
			gridBagConstraints14.gridy = 3;
			jLabel = new JLabel();
			jLabel.setText(Messages.getString("Label.Field"));
			jLabel.setName(ControlNames.CertificateDetailsTreeDialogFieldLabel.toString());
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints.gridx = 1;
			gridBagConstraints.gridy = 0;
			jContentPane = new JPanel();
			jContentPane.setLayout(new GridBagLayout());
			jContentPane.add(getJPanel(), gridBagConstraints);
			jContentPane.add(jLabel, gridBagConstraints14);
			jContentPane.add(getJSeparator(), gridBagConstraints15);
			jContentPane.add(getJScrollPane(), gridBagConstraints16);
			jContentPane.add(getJSeparator1(), gridBagConstraints17);
			jContentPane.add(jLabel1, gridBagConstraints18);
			jContentPane.add(getJScrollPane1(), gridBagConstraints19);
			jContentPane.add(getJSeparator2(), gridBagConstraints20);
			jContentPane.add(getButtonPanel(), gridBagConstraints21);
		}
		return jContentPane;
	}

	/**
	 * This method initializes jPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanel()
	{
		if (jPanel == null)
		{
			GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
			gridBagConstraints13.insets = new Insets(0, 0, 0, 0);
			gridBagConstraints13.gridx = 0;
			gridBagConstraints13.gridy = 0;
			// Same framed header style as CertificateDetailsDialog, showing the entry's label.
			nameLbl = new JLabel();
			nameLbl.setText(displayable.get(Details.DetailIdentifier.Label));
			jPanel = new JPanel();
			jPanel.setLayout(new GridBagLayout());
			jPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED),
					BorderFactory.createBevelBorder(BevelBorder.LOWERED)));
			jPanel.add(nameLbl, gridBagConstraints13);
		}
		return jPanel;
	}

	/**
	 * This method initializes jSeparator
	 * 
	 * @return javax.swing.JSeparator
	 */
	private JSeparator getJSeparator()
	{
		if (jSeparator == null)
		{
			jSeparator = new JSeparator();
		}
		return jSeparator;
	}

	/**
	 * This method initializes jScrollPane
	 * 
	 * @return javax.swing.JScrollPane
	 */
	private JScrollPane getJScrollPane()
	{
		if (jScrollPane == null)
		{
			jScrollPane = new JScrollPane();
			jScrollPane.setViewportView(getFieldTree());
		}
		return jScrollPane;
	}

	/**
	 * This method initializes fieldTree
	 * 
	 * @return javax.swing.JTree
	 */
	private JTree getFieldTree()
	{
		if (fieldTree == null)
		{
			// Expects a non-null tree; CertificateDetailsDialog only offers its View Details
			// button when toTree returned one.
			KeymanTree tree = displayable.toTree();
			
			fieldTree = new ExpandableTree( tree );
			// Selections in this tree drive valueChanged, which fills the value area.
			fieldTree.addTreeSelectionListener( this );
			fieldTree.expandAll();
		}
		return fieldTree;
	}

	/**
	 * This method initializes jSeparator1
	 * 
	 * @return javax.swing.JSeparator
	 */
	private JSeparator getJSeparator1()
	{
		if (jSeparator1 == null)
		{
			jSeparator1 = new JSeparator();
		}
		return jSeparator1;
	}

	/**
	 * This method initializes jScrollPane1
	 * 
	 * @return javax.swing.JScrollPane
	 */
	private JScrollPane getJScrollPane1()
	{
		if (jScrollPane1 == null)
		{
			jScrollPane1 = new JScrollPane();
			jScrollPane1.setViewportView(getValueArea());
		}
		return jScrollPane1;
	}

	/**
	 * This method initializes valueArea
	 * 
	 * @return javax.swing.JTextArea
	 */
	private JTextArea getValueArea()
	{
		if (valueArea == null)
		{
			valueArea = new JTextArea();
			// Read-only, so the text can be selected and copied but not edited.
			valueArea.setEditable(false);
			// A fixed-width face, so every character takes the same width; if that family is not
			// installed, Font falls back to a default family.
			valueArea.setFont(new Font("Courier New", Font.PLAIN, 12)); //$NON-NLS-1$
		}
		return valueArea;
	}

	/**
	 * This method initializes jSeparator2
	 * 
	 * @return javax.swing.JSeparator
	 */
	private JSeparator getJSeparator2()
	{
		if (jSeparator2 == null)
		{
			jSeparator2 = new JSeparator();
		}
		return jSeparator2;
	}

	/**
	 * @return Returns the buttonPanel.
	 */
	private OKResetCancelButtonPanel getButtonPanel()
	{
		if (buttonPanel == null)
		{
			buttonPanel = new OKResetCancelButtonPanel(GUIConstants.Actions.OK);
			// This dialog is registered as the panel's action listener; okHandler and resetHandler
			// below override CenteredDialog methods.
			buttonPanel.addActionListener(this);
		}
		return buttonPanel;
	}

	/* (non-Javadoc)
	 * @see javax.swing.event.TreeSelectionListener#valueChanged(javax.swing.event.TreeSelectionEvent)
	 */
	public void valueChanged(TreeSelectionEvent e)
	{
		// A null new lead path means the selection was cleared, so the value area is emptied.
		if (e.getNewLeadSelectionPath() == null)
		{
			// valueArea is used without its getter; it already exists, because initialize builds
			// the whole content pane before the dialog can be shown.
			valueArea.setText(""); //$NON-NLS-1$
		}
		else
		{
			// The cast assumes every node in the model is a KeymanTreeNode, since the model comes
			// from the entry's KeymanTree.
			KeymanTree.KeymanTreeNode node = (KeymanTree.KeymanTreeNode) e.getNewLeadSelectionPath().getLastPathComponent();

			// Only Pair values show text; any other node value, including null, empties the area.
			if (node.getValue() instanceof Pair<?, ?>)
			{
				// The cast is unchecked; the String type of the second element is only enforced
				// when getSecond's result reaches setText, where a non-String value raises
				// ClassCastException. For example a pair ("a", "b") shows "b".
				@SuppressWarnings("unchecked")
				Pair<String, String> pair = (Pair<String, String>) node.getValue();

				valueArea.setText(pair.getSecond());				
			} 
			else
				valueArea.setText(""); //$NON-NLS-1$
		}
	}

	/**
	 * Empty: the tree view has no state to reset.
	 */
	@Override
	protected void resetHandler()
	{
	}

	@Override
	protected void okHandler()
	{
		// Records the OK result before hiding; CertificateDetailsDialog.detailsHandler does not
		// read it and disposes this dialog once setVisible returns.
		setDialogResult( GUIConstants.DialogResult.OK );
		setVisible( false );
	}
}
