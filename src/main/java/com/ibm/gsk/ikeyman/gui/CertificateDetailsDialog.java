/*
 * Shows a modal summary of one keystore entry: a framed label header, a details panel chosen by
 * the entry's concrete type, an optional trust or default checkbox, and an optional button that
 * opens CertificateDetailsTreeDialog. The constructor records the entry and two flags before
 * initialize builds the layout through lazy getters, which read those fields. The dialog never
 * changes the entry itself. When OK is pressed, okHandler compares the shown checkbox with the
 * entry's current state, and only if they differ does it notify registered
 * CertificateChangeListener instances, which are left to apply the change.
 */
package com.ibm.gsk.ikeyman.gui;

import com.ibm.gsk.ikeyman.event.CertificateChangeEvent;
import com.ibm.gsk.ikeyman.event.CertificateChangeListener;
import com.ibm.gsk.ikeyman.gui.controls.ButtonFactory;
import com.ibm.gsk.ikeyman.gui.controls.MnemonicCheckbox;
import com.ibm.gsk.ikeyman.gui.panels.CertificateDetailsPanel;
import com.ibm.gsk.ikeyman.gui.panels.CertificateRequestDetailsPanel;
import com.ibm.gsk.ikeyman.gui.panels.OKResetCancelButtonPanel;
import com.ibm.gsk.ikeyman.gui.panels.SecretKeyDetailsPanel;
import com.ibm.gsk.ikeyman.keystore.entry.CertificateItem;
import com.ibm.gsk.ikeyman.keystore.entry.CertificateRequestItem;
import com.ibm.gsk.ikeyman.keystore.entry.SecretKeyItem;
import com.ibm.gsk.ikeyman.keystore.ext.Defaultable;
import com.ibm.gsk.ikeyman.keystore.ext.Details;
import com.ibm.gsk.ikeyman.keystore.ext.Displayable;
import com.ibm.gsk.ikeyman.keystore.ext.Trustable;
import com.ibm.gsk.ikeyman.messages.ControlNames;
import com.ibm.gsk.ikeyman.messages.Messages;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.border.BevelBorder;
import javax.swing.event.EventListenerList;

public class CertificateDetailsDialog extends CenteredDialog
{
	private static final long			serialVersionUID	= 1L;
	
	private JPanel jContentPane = null;

	private JPanel				jPanel					= null;

	private JLabel				nameLbl					= null;

	private JSeparator			jSeparator				= null;

	private JSeparator			jSeparator1				= null;

	private JButton				detailsBtn				= null;

	private JCheckBox defaultCertCheckbox = null;

	private OKResetCancelButtonPanel	buttonPanel				= null;

	private JPanel				detailsPanel			= null;

	/**
	 * Entry being shown; every getter reads it, so it must be set before initialize runs.
	 */
	private Displayable			displayable				= null;
	
	private JCheckBox trustedCertCheckbox = null;

	/**
	 * Holds CertificateChangeListener registrations, keyed by listener class, for
	 * fireCertificateChanged to walk.
	 */
	protected EventListenerList listenerList = new EventListenerList();
	
	/**
	 * When false, neither checkbox is added to the layout and okHandler fires no events.
	 */
	private boolean allowModifications;
	/**
	 * True when the entry can produce a field tree; decides whether the View Details button is
	 * placed in the layout.
	 */
	private boolean allowExtraDetails;
	
	public void addCertificateChangeListener(CertificateChangeListener l) {
		listenerList.add(CertificateChangeListener.class, l);
	}
	public void removeCertificateChangeListener(CertificateChangeListener l) {
		listenerList.remove(CertificateChangeListener.class, l);
	}
	/**
	 * Builds a separate CertificateChangeEvent, with this dialog as source, for each registered
	 * listener and calls them in the order getListeners returns; a listener that throws stops
	 * delivery to the ones after it.
	 */
	protected void fireCertificateChanged(String label, CertificateChangeEvent.ChangeType type, boolean newValue){
		CertificateChangeListener[] listener = listenerList.getListeners(CertificateChangeListener.class);
		for(int i = 0; i< listener.length; i++){
			listener[i].certificateChanged( new CertificateChangeEvent(this, label, type, newValue) );
		}
	}	
	
	/**
	 * @param owner
	 */
	protected CertificateDetailsDialog(Frame owner)
	{
		super(owner);
		initialize();
	}

	/**
	 * @param owner
	 */
	public CertificateDetailsDialog(Frame owner, Displayable keystoreEntry, boolean allowModifications)
	{
		super(owner);
		// These three assignments must come before initialize, because getJContentPane chooses
		// which controls to add from allowModifications, allowExtraDetails and the entry's type.
		this.displayable = keystoreEntry;
		this.allowModifications = allowModifications;
		// toTree is called here only to test for a tree; CertificateDetailsTreeDialog asks the
		// entry for its own tree when it is opened.
		allowExtraDetails = displayable.toTree() != null;
		
		initialize();
	}

	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	private void initialize()
	{
		this.setSize(546, 614);
		this.setModal(true);
		this.setResizable(false);
		// Building the content pane here runs the lazy getters, so the whole control tree exists
		// before pack lays it out.
		this.setContentPane(getJContentPane());
		// The localized title pattern receives the entry's label as argument 0.
		this.setTitle(MessageFormat.format(Messages
				.getString("GUI.Title.CertInfo"), displayable.get(Details.DetailIdentifier.Label))); //$NON-NLS-1$
		// pack resizes the dialog to the layout's preferred size, so the size set above does not
		// decide the final size.
		this.pack();
		this.setName(ControlNames.CertificateDetailsDialog.toString());
		// The button is created even when allowExtraDetails is false; it is then never added to
		// the pane, and because it is not displayable the focus request returns false without
		// focusing anything.
		this.getDetailsBtn().requestFocusInWindow();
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
			// Rows of the single-column grid: 0 header, 1 separator, 2 details panel, 3 View
			// Details button, 4 separator, 5 default checkbox, 6 trusted checkbox, 7 OK button
			// panel; a row with no component takes no height.
			GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
			gridBagConstraints7.gridy = 6;
			gridBagConstraints7.anchor = GridBagConstraints.WEST;
			gridBagConstraints7.gridx = 0;
			
			GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
			gridBagConstraints4.gridy = 2;
			// Only the details panel has vertical weight, so it takes any extra height the dialog
			// gains.
			gridBagConstraints4.weighty = 1.0;
			gridBagConstraints4.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints4.gridx = 0;
			GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
			gridBagConstraints3.gridy = 7;
			gridBagConstraints3.insets = new Insets(10, 0, 10, 0);
			gridBagConstraints3.gridx = 0;
			GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
			gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints2.gridx = 0;
			gridBagConstraints2.insets = new Insets(0, 0, 0, 0);
			gridBagConstraints2.gridy = 4;
			GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
			gridBagConstraints1.insets = new Insets(5, 0, 10, 0);
			gridBagConstraints1.gridx = 0;
			gridBagConstraints1.gridy = 3;
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridy = 5;
			gridBagConstraints.anchor = GridBagConstraints.WEST;
			gridBagConstraints.insets = new Insets(10, 0, 0, 0);
			gridBagConstraints.gridx = 0;
			GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
			gridBagConstraints10.gridy = 1;
			gridBagConstraints10.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints10.insets = new Insets(10, 0, 10, 0);
			gridBagConstraints10.gridx = 0;
			GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
			gridBagConstraints9.gridy = 0;
			gridBagConstraints9.insets = new Insets(0, 0, 0, 0);
			gridBagConstraints9.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints9.gridx = 0;
			jContentPane = new JPanel();
			jContentPane.setLayout(new GridBagLayout());
			jContentPane.add(getJPanel(), gridBagConstraints9);
			jContentPane.add(getJSeparator(), gridBagConstraints10);
			jContentPane.add(getJSeparator1(), gridBagConstraints2);
			jContentPane.add(getButtonPanel(), gridBagConstraints3);
			jContentPane.add(getDetailsPanel(), gridBagConstraints4);
			if (allowModifications) {
				// Trustable is tested first, so an entry that is both Trustable and Defaultable
				// shows only the trust checkbox; okHandler branches in the same order, so it reads
				// the checkbox that is actually shown.
				if( displayable instanceof Trustable ) {
					jContentPane.add( getTrustedCertCheckbox(), gridBagConstraints7 );
				}
				else if( displayable instanceof Defaultable ) {
					jContentPane.add( getDefaultCertCheckbox(), gridBagConstraints );
				}
			}
			if (allowExtraDetails) {
				jContentPane.add( getDetailsBtn(), gridBagConstraints1 );
			}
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
			GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
			gridBagConstraints6.gridy = 0;
			gridBagConstraints6.insets = new Insets(0, 0, 0, 0);
			gridBagConstraints6.gridx = 0;
			// The header shows the entry's label inside a raised etched border with a lowered
			// bevel inside it.
			nameLbl = new JLabel();
			nameLbl.setText(
					displayable.get(Details.DetailIdentifier.Label));
			jPanel = new JPanel();
			jPanel.setLayout(new GridBagLayout());
			jPanel
					.setBorder(BorderFactory.createCompoundBorder(BorderFactory
							.createEtchedBorder(BevelBorder.RAISED),
							BorderFactory.createBevelBorder(BevelBorder.LOWERED)));
			jPanel.add(nameLbl, gridBagConstraints6);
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
	 * This method initializes detailsBtn
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getDetailsBtn()
	{
		if (detailsBtn == null)
		{
			detailsBtn = ButtonFactory.getButton(Messages.getStringWithMnemonics("Label.ViewDetails"), ControlNames.CertificateDetailsDialogViewDetailsButton); //$NON-NLS-1$
			detailsBtn.addActionListener(new ActionListener()
			{
				/*
				 * (non-Javadoc)
				 * 
				 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
				 */
				public void actionPerformed(ActionEvent e)
				{
					detailsHandler();
				}
			});
		}
		return detailsBtn;
	}

	/**
	 * This method is used to launch the details dialog.
	 */
	private void detailsHandler()
	{
		// The owner was given as a Frame at construction, which the cast relies on. The tree
		// dialog sets itself modal, so setVisible blocks until it is closed, and dispose then
		// releases its window resources.
		CertificateDetailsTreeDialog dialog = new CertificateDetailsTreeDialog((Frame) getOwner(), displayable);
		dialog.setVisible(true);
		dialog.dispose();
	}

	/**
	 * This method initializes defaultCertCheckbox
	 * 
	 * @return javax.swing.JCheckBox
	 */
	private JCheckBox getDefaultCertCheckbox()
	{
		if (defaultCertCheckbox == null)
		{
			defaultCertCheckbox = new MnemonicCheckbox();
			defaultCertCheckbox.setText(Messages.getStringWithMnemonics("Label.SetDefaultCert"));
			defaultCertCheckbox.setName(ControlNames.CertificateDetailsDialogDefaultCertCheckbox.toString());
			// The instanceof test keeps the cast valid if this getter runs for an entry that is
			// not Defaultable; such a box simply starts unchecked.
			if( displayable instanceof Defaultable ) {
				defaultCertCheckbox.setSelected( ((Defaultable)displayable).isDefault() );
			}
			// An entry that is already the default gets a checked, disabled box, so this dialog
			// can make an entry the default but cannot clear it; for example isDefault() true
			// gives a box the user cannot change, which okHandler then finds unchanged.
			if (defaultCertCheckbox.isSelected())
			{
				defaultCertCheckbox.setEnabled(false);
			}
		}
		return defaultCertCheckbox;
	}

	/**
	 * @return Returns the buttonPanel.
	 */
	private OKResetCancelButtonPanel getButtonPanel()
	{
		if (buttonPanel == null)
		{
			// This dialog is registered as the panel's action listener; okHandler and resetHandler
			// below override CenteredDialog methods.
			buttonPanel = new OKResetCancelButtonPanel(GUIConstants.Actions.OK);
			buttonPanel.addActionListener(this);
		}
		return buttonPanel;
	}

	/**
	 * Empty: the summary holds no edited state to restore.
	 */
	@Override
	protected void resetHandler()
	{
	}

	@Override
	protected void okHandler()
	{
		// The dialog is hidden first; listener notification then happens synchronously inside this
		// same handler.
		setVisible( false );
		if( allowModifications ) {
			if( displayable instanceof Trustable ) {
				Trustable trusted = (Trustable)displayable;
				// Fires only on a real change; for example an entry with isTrusted() true whose
				// box the user unchecked fires TRUST_STATUS with false, while an untouched box
				// fires nothing.
				if( trusted.isTrusted() != getTrustedCertCheckbox().isSelected() ) {
					fireCertificateChanged( displayable.get( Details.DetailIdentifier.Label ), CertificateChangeEvent.ChangeType.TRUST_STATUS, getTrustedCertCheckbox().isSelected() );
				}
			}
			else if( displayable instanceof Defaultable ) {
				Defaultable def = (Defaultable)displayable;
				// Same rule for the default flag; since a box that starts checked is disabled,
				// only a change from false to true can reach this call.
				if( def.isDefault() != getDefaultCertCheckbox().isSelected() ) {
					fireCertificateChanged( displayable.get( Details.DetailIdentifier.Label ), CertificateChangeEvent.ChangeType.DEFAULT_STATUS, getDefaultCertCheckbox().isSelected() );
				}
			}
		}
	}
	
	/**
	 * Returns the details panel matching the type of the entry.
	 */
	private JPanel getDetailsPanel()
	{
		if (displayable == null)
		{
			throw new RuntimeException("keystoreEntry must be non-null."); //$NON-NLS-1$
		}

		// The chosen panel is cached in detailsPanel on the first call, and every later call
		// returns that same instance.
		if (displayable instanceof CertificateItem)
		{
			if (detailsPanel == null)
			{
				detailsPanel = new CertificateDetailsPanel(displayable);
			}
			return detailsPanel;
		}
		else if (displayable instanceof CertificateRequestItem)
		{
			if (detailsPanel == null)
			{
				detailsPanel = new CertificateRequestDetailsPanel(displayable);
			}
			return detailsPanel;
		}
		else if (displayable instanceof SecretKeyItem)
		{
			if (detailsPanel == null)
			{
				detailsPanel = new SecretKeyDetailsPanel(displayable);
			}
			return detailsPanel;
		}
		else
			throw new RuntimeException("keystoreEntry has incorrect type."); //$NON-NLS-1$
	}

	/**
	 * This method initializes trustedCertCheckbox
	 * 
	 * @return javax.swing.JCheckBox
	 */
	private JCheckBox getTrustedCertCheckbox()
	{
		if (trustedCertCheckbox == null)
		{
			trustedCertCheckbox = new MnemonicCheckbox();
			trustedCertCheckbox.setText(Messages.getStringWithMnemonics("Label.SetTrustedCert"));
			if( displayable instanceof Trustable ) {
				// The box starts with the entry's current trust state, which okHandler compares
				// against when OK is pressed.
				trustedCertCheckbox.setSelected( ((Trustable)displayable).isTrusted() );
			}
			
			trustedCertCheckbox.setName(ControlNames.CertificateDetailsDialogTrustedCertCheckbox
					.toString());
		}
		return trustedCertCheckbox;
	}

}
