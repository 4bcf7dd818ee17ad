/*
 * Lays out a grid with one row per detail that has a value, the caption in column 0 and the value
 * in column 1. Rows are counted only for shown details, so a missing detail leaves no gap.
 */
package com.ibm.gsk.ikeyman.gui.panels;

import com.ibm.gsk.ikeyman.keystore.ext.Details;
import com.ibm.gsk.ikeyman.keystore.ext.Displayable;
import com.ibm.gsk.ikeyman.messages.Messages;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A two-column panel: for each given detail the entry has (get returns non-null), a caption from
 * the message "Label.Detail." + the detail's name and the entry's value.
 */
abstract class DetailsPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	DetailsPanel(Displayable displayable, Details.DetailIdentifier... details)
	{
		setLayout(new GridBagLayout());
		int row = 0;
		for (Details.DetailIdentifier detail : details)
		{
			String value = displayable.get(detail);
			if (value == null)
			{
				// Skipping before the row counter advances is what keeps the rows contiguous.
				continue;
			}
			GridBagConstraints caption = new GridBagConstraints();
			caption.gridx = 0;
			caption.gridy = row;
			caption.anchor = GridBagConstraints.NORTHWEST;
			caption.insets = new Insets(2, 5, 2, 10);
			add(new JLabel(Messages.getString("Label.Detail." + detail.name())), caption); //$NON-NLS-1$
			GridBagConstraints field = new GridBagConstraints();
			field.gridx = 1;
			field.gridy = row;
			// Only the value column takes extra width, so captions keep their natural width while
			// values stretch.
			field.weightx = 1.0;
			field.anchor = GridBagConstraints.NORTHWEST;
			field.insets = new Insets(2, 0, 2, 5);
			JLabel valueLabel = new JLabel(value);
			// Naming the value label after the detail gives each value its own component name
			// within the panel.
			valueLabel.setName(detail.name());
			add(valueLabel, field);
			row++;
		}
	}
}
