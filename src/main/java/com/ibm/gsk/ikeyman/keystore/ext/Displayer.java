package com.ibm.gsk.ikeyman.keystore.ext;

/**
 * An object which can display details.
 */
public interface Displayer {

	/**
	 * Display the details about the given object.  This may cause a dialog to appear,
	 * or it may cause the console to print out multiple lines of data.
	 * 
	 * @param details an object which describes the details about the item of interest
	 */
	public void displayDetails(Displayable details);
	
	/**
	 * Show a message to the user.
	 * 
	 * @param message a human readable message to print.  This may contain embedded 
	 *  newlines, but it should not have a \n on the end of it.
	 */
	public void showMessage(String message);
	
	/**
	 * Show a message to the user, with a given description.  This should be used for bulk messages.
	 * 
	 * @param message a human readable message to print.  This may contain embedded
	 *  newlines, but it should not have a \n on the end of it.
	 * @param brief a short human readable description for use in tools like per 
	 *  line file processing.
	 */
	public void showMessage(String message, String brief);

	/**
	 * Show a status message in the context of the program; this will be different in
	 * the CLI and the GUI.  Status messages displayed in this way are typically for use
	 * in scenarios like "successfully completed" etc.
	 * 
	 * @param message a human readable string.  This may contain embedded
	 *  newlines, but it should not have a \n on the end of it.
	 */
	public void showStatusMessage(String message);
}
