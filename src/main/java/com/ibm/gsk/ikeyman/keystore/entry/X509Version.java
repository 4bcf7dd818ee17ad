package com.ibm.gsk.ikeyman.keystore.entry;

/**
 * X.509 certificate versions.
 */
public enum X509Version {
	ONE, TWO, THREE;
}
