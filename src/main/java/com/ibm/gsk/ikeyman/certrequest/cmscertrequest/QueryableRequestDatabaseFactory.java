/*
 * Wraps a parsed request database in a view that adds two linear scans over its records: a lookup
 * by decoded UTF-8 label and the choice of the next record ID. The wrapper is built from the
 * source's own header and record sequence objects.
 */
package com.ibm.gsk.ikeyman.certrequest.cmscertrequest;

import com.ibm.gsk.ikeyman.sequence.bytes.ByteSequenceFactory;

import java.nio.charset.StandardCharsets;

/**
 * <p>QueryableRequestDatabaseFactory defines a factory pattern for QueryableRequestDatabase
 * implementations.</p>
 */
final class QueryableRequestDatabaseFactory {

	private QueryableRequestDatabaseFactory() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	public static QueryableRequestDatabase newQueryableRequestDatabase(RequestDatabase database) {
		if (database == null) {
			throw new NullPointerException();
		}
		return new QueryableRequestDatabaseImpl(database);
	}

	private static final class QueryableRequestDatabaseImpl extends RequestDatabaseFactory.RequestDatabaseImpl implements QueryableRequestDatabase {

		QueryableRequestDatabaseImpl(RequestDatabase database) {
			super(database.getHeader(), database.getRecords());
		}

		public RequestRecord getRecordByLabel(String label) {
			for (RequestRecord record : getRecords()) {
				byte[] content = ByteSequenceFactory.toByteArray(record.getLabel().getContent());
				// The first match wins, so a duplicate label returns the earlier record; a null
				// label never matches.
				if (new String(content, StandardCharsets.UTF_8).equals(label)) {
					return record;
				}
			}
			return null;
		}

		public int getNextRecordID() {
			int highest = 0;
			for (RequestRecord record : getRecords()) {
				highest = Math.max(highest, record.getRecordId().toInt());
			}
			// With IDs 1, 2 and 5 this gives 6; gaps are not reused, and an empty database gives
			// 1.
			return highest + 1;
		}
	}
}
