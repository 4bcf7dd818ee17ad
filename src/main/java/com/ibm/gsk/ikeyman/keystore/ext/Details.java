package com.ibm.gsk.ikeyman.keystore.ext;

/**
 * Provides access to details about an object.  Given a key value such as
 * Fingerprint (eg get(DetailIdentifier.Fingerprint)) it will return the fingerprint for
 * that object.
 */
public interface Details {
	
	/**
	 * Contains the set of unique keys meant for use with <code>get</code>
	 */
    public enum DetailIdentifier {
		Label, KeySize, Version, SerialNumber, IssuedBy, Subject, Valid, Fingerprint, SignatureAlgorithm, 
		TrustStatus, IpAddress, DnsName, EmailAddress, KeyAlgorithm, SecretKeySize;
	}

	/**
     * @param key a key value which can be looked up
     * @return the details about the given key value, or null if the key is invalid
     */
	public String get(DetailIdentifier key);
}
