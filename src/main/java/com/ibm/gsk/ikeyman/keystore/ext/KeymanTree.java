package com.ibm.gsk.ikeyman.keystore.ext;

import com.ibm.gsk.ikeyman.util.Pair;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * A tree of the fields of an item, usable as a Swing tree model. Branch nodes hold a field group
 * name; leaf nodes hold a Pair of field name and field value.
 */
public class KeymanTree extends DefaultTreeModel {
	private static final long serialVersionUID = 1L;

	public KeymanTree(String rootName) {
		super(new KeymanTreeNode(rootName));
	}

	public KeymanTreeNode getRoot() {
		return (KeymanTreeNode) super.getRoot();
	}

	/**
	 * A node of a KeymanTree; shows the field name.
	 */
	public static class KeymanTreeNode extends DefaultMutableTreeNode {
		private static final long serialVersionUID = 1L;

		public KeymanTreeNode(Object value) {
			super(value);
		}

		/**
		 * @return the group name (String) of a branch, or the Pair of name and value of a leaf.
		 */
		public Object getValue() {
			return getUserObject();
		}

		/**
		 * Adds and returns a branch.
		 */
		public KeymanTreeNode addBranch(String name) {
			KeymanTreeNode node = new KeymanTreeNode(name);
			add(node);
			return node;
		}

		/**
		 * Adds a leaf holding the field; a null value is shown as empty.
		 */
		public KeymanTreeNode addLeaf(String name, String value) {
			KeymanTreeNode node = new KeymanTreeNode(new Pair<String, String>(name, value == null ? "" : value));
			add(node);
			return node;
		}

		public String toString() {
			Object value = getUserObject();
			if (value instanceof Pair<?, ?>) {
				return String.valueOf(((Pair<?, ?>) value).getFirst());
			}
			return String.valueOf(value);
		}
	}
}
