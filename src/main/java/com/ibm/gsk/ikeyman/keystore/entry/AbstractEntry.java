package com.ibm.gsk.ikeyman.keystore.entry;

import com.ibm.gsk.ikeyman.messages.Messages;
import com.ibm.gsk.ikeyman.util.ComparatorFactory;
import com.ibm.gsk.ikeyman.util.TypeDisplayerFactory;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PKCS12Attribute;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;

/**
 * Common part of the entries: the label, ordering, the type displayer and the text forms built
 * from Details.get.
 */
public abstract class AbstractEntry implements Entry {
	private static final Comparator<String> s_labelOrder = ComparatorFactory.newCollatedStringComparator();

	private final String m_label;
	protected TypeDisplayerFactory.TypeDisplayer<Entry> m_displayer;

	protected AbstractEntry(String label) {
		if (label == null) {
			throw new NullPointerException("label");
		}
		m_label = label;
	}

	public String getLabel() {
		return m_label;
	}

	public void setDisplayer(TypeDisplayerFactory.TypeDisplayer<Entry> displayer) {
		m_displayer = displayer;
	}

	/**
	 * @return the user-visible name of this kind of entry.
	 */
	public String getTypeName() {
		if (m_displayer != null) {
			return m_displayer.getTypeName(this);
		}
		return Messages.getString("Type." + getClass().getSimpleName());
	}

	public int compareTo(Entry other) {
		return s_labelOrder.compare(m_label, other.getLabel());
	}

	public String toString() {
		return m_label;
	}

	/**
	 * @return one "name: value" line per detail the entry has.
	 */
	public String toLongString() {
		StringBuilder text = new StringBuilder(getTypeName());
		for (DetailIdentifier id : DetailIdentifier.values()) {
			String value = get(id);
			if (value != null) {
				text.append('\n').append(detailName(id)).append(": ").append(value);
			}
		}
		return text.toString();
	}

	protected static String detailName(DetailIdentifier id) {
		return Messages.getString("Detail." + id.name());
	}

	/**
	 * @return the key size in bits (RSA modulus, DSA prime, EC field), or null if unknown.
	 */
	protected static String keySize(Key key) {
		if (key instanceof RSAKey) {
			return String.valueOf(((RSAKey) key).getModulus().bitLength());
		}
		if (key instanceof DSAKey && ((DSAKey) key).getParams() != null) {
			return String.valueOf(((DSAKey) key).getParams().getP().bitLength());
		}
		if (key instanceof ECKey) {
			return String.valueOf(((ECKey) key).getParams().getCurve().getField().getFieldSize());
		}
		return null;
	}

	/**
	 * @return the digest of the bytes as colon-separated upper-case hexadecimal pairs.
	 */
	protected static String fingerprint(String algorithm, byte[] bytes) {
		try {
			return hex(MessageDigest.getInstance(algorithm).digest(bytes), ":");
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}

	protected static String hex(byte[] bytes, String separator) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			if (i > 0) {
				text.append(separator);
			}
			text.append(String.format("%02X", bytes[i] & 0xff));
		}
		return text.toString();
	}

	protected static String hex(BigInteger value) {
		return hex(value.toByteArray(), " ");
	}

	/** DER encodings of the BOOLEAN values of a flag attribute. */
	private static final String DER_TRUE = "01:01:ff", DER_FALSE = "01:01:00";

	/**
	 * @return the key-store entry attributes holding a flag: the attribute of that OID with the
	 *	value as a DER BOOLEAN.
	 */
	protected static Set<KeyStore.Entry.Attribute> flagAttribute(String oid, boolean value) {
		return Collections.<KeyStore.Entry.Attribute>singleton(new PKCS12Attribute(oid, value ? DER_TRUE : DER_FALSE));
	}

	/**
	 * @return the flag the entry's attribute of that OID holds, or null when the entry has no
	 *	such attribute.
	 */
	public static Boolean getFlag(KeyStore.Entry entry, String oid) {
		for (KeyStore.Entry.Attribute attribute : entry.getAttributes()) {
			if (attribute.getName().equals(oid)) {
				return Boolean.valueOf(!DER_FALSE.equalsIgnoreCase(attribute.getValue()));
			}
		}
		return null;
	}
}
