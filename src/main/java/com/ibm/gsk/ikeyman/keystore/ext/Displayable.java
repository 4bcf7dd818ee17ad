package com.ibm.gsk.ikeyman.keystore.ext;

/**
 * An object which can display some data for view.  All objects the user or CLI interact
 * with should have this interface.
 */
public interface Displayable extends Details {
	
	/**
	 * @return a tree containing details about this object
	 */
	public KeymanTree toTree();
	
	/**
	 * @return a string representing the data represented by this object.  All realizations
	 *  of this interface should return a human readable string.
	 */
	public String toString();
	
	/**
	 * @return a moderately detailed set of information about this object.
	 */
	public String toLongString();
	
	/**
	 * @return true if this object represents valid data
	 */
	public boolean isValid();
}
