package com.ibm.gsk.ikeyman.certrequest;

import com.ibm.gsk.ikeyman.error.KeyManagerException;
import com.ibm.gsk.ikeyman.keystore.EntryContainerFactory;
import com.ibm.gsk.ikeyman.keystore.entry.CertificateRequestKeyItem;
import com.ibm.gsk.ikeyman.keystore.entry.Entry;
import com.ibm.gsk.ikeyman.keystore.ext.DatabaseDescriptorFactory;

import java.util.List;

/**
 * Base of the stores that keep certificate requests with their private keys beside a key
 * database of descriptor type D. A store is an entry container of request items.
 */
public abstract class AbstractCertificateRequestStore<D extends DatabaseDescriptorFactory.DatabaseDescriptor>
		implements EntryContainerFactory.EntryContainer<CertificateRequestKeyItem> {

	protected AbstractCertificateRequestStore() {
	}

	public abstract List<CertificateRequestKeyItem> getItems() throws KeyManagerException;

	public abstract List<String> getAliases();

	public boolean contains(String label) {
		return getAliases().contains(label);
	}

	public int compare(Entry e1, Entry e2) {
		return e1.compareTo(e2);
	}
}
