package com.ibm.gsk.ikeyman.gui.panels;

import com.ibm.gsk.ikeyman.keystore.ext.KeymanTree;

import javax.swing.JTree;

/**
 * A tree over the nodes of a KeymanTree that can open all its branches at once.
 */
public class ExpandableTree extends JTree
{
	private static final long serialVersionUID = 1L;

	public ExpandableTree(KeymanTree tree)
	{
		super(tree);
	}

	/**
	 * Expands every branch; rows that appear below an expanded row are expanded in turn.
	 */
	public void expandAll()
	{
		for (int row = 0; row < getRowCount(); row++)
		{
			expandRow(row);
		}
	}
}
