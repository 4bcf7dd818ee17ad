package com.ibm.gsk.ikeyman.certrequest.cmscertrequest;

/**
 * <p>A request database with look-ups by label and record ID.</p>
 */
interface QueryableRequestDatabase extends RequestDatabase {

	/**
	 * @return the first record whose UTF-8 label equals the given label, or null.
	 */
	public RequestRecord getRecordByLabel(String label);

	/**
	 * @return one more than the highest record ID in use, or 1 for an empty database.
	 */
	public int getNextRecordID();
}
