/*
 * Wraps one X.509 certificate under a label and turns it into the forms the rest of the program
 * uses: a trusted-certificate key-store entry, a validity check, text for each detail, and a
 * display tree. get maps each DetailIdentifier to text through the shared helpers keySize, hex and
 * fingerprint. toTree lays out those same texts again, with the validity dates, public key and
 * extensions as branches. Subclasses supply a trust status by implementing Trustable; for any
 * other certificate that detail is absent.
 */
package com.ibm.gsk.ikeyman.keystore.entry;

import com.ibm.gsk.ikeyman.error.KeyManagerException;
import com.ibm.gsk.ikeyman.keystore.ext.KeymanTree;
import com.ibm.gsk.ikeyman.keystore.ext.Trustable;
import com.ibm.gsk.ikeyman.messages.Messages;

import java.security.KeyStore;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

/**
 * An X.509 certificate held under a label (a signer certificate of a key database).
 */
public class CertificateItem extends AbstractEntry {
	/**
	 * Never null, because the constructor rejects null before setting it, so the methods below use
	 * it without a check.
	 */
	private final X509Certificate m_certificate;

	protected CertificateItem(String label, X509Certificate certificate) {
		super(label);
		if (certificate == null) {
			throw new NullPointerException("certificate");
		}
		m_certificate = certificate;
	}

	public X509Certificate getCertificate() {
		return m_certificate;
	}

	/**
	 * Writes the certificate with no attributes; CMSCertificateItem overrides this to add its
	 * trust mark.
	 */
	public KeyStore.Entry toKeyStoreEntry() throws KeyManagerException {
		return new KeyStore.TrustedCertificateEntry(m_certificate);
	}

	public boolean isValid() {
		try {
			// Compares against the current time and throws a CertificateException subtype when the
			// certificate has expired or is not yet valid, so the result can change between calls
			// without any change to the entry.
			m_certificate.checkValidity();
			return true;
		} catch (CertificateException e) {
			return false;
		}
	}

	public String get(DetailIdentifier key) {
		switch (key) {
			case Label:
				return getLabel();
			case KeySize:
				return keySize(m_certificate.getPublicKey());
			case Version:
				return "X509 V" + m_certificate.getVersion();
			case SerialNumber:
				// toByteArray gives the two's-complement form, so a serial number of 255 becomes
				// the bytes 00 FF and shows as "00 FF".
				return hex(m_certificate.getSerialNumber());
			case IssuedBy:
				return m_certificate.getIssuerX500Principal().getName();
			case Subject:
				return m_certificate.getSubjectX500Principal().getName();
			case Valid:
				return m_certificate.getNotBefore() + " - " + m_certificate.getNotAfter();
			case Fingerprint:
				try {
					return fingerprint("SHA-1", m_certificate.getEncoded());
				} catch (CertificateEncodingException e) {
					return null;
				}
			case SignatureAlgorithm:
				return m_certificate.getSigAlgName();
			case TrustStatus:
				// Only subclasses implementing Trustable report a status; other certificates leave
				// this detail null, so toLongString omits the line.
				if (this instanceof Trustable) {
					return Messages.getString(((Trustable) this).isTrusted() ? "Label.Trusted" : "Label.NotTrusted");
				}
				return null;
			case IpAddress:
				// The numbers are GeneralName tags: 7 is iPAddress, 2 is dNSName and 1 is
				// rfc822Name.
				return alternativeNames(7);
			case DnsName:
				return alternativeNames(2);
			case EmailAddress:
				return alternativeNames(1);
			case KeyAlgorithm:
				return m_certificate.getPublicKey().getAlgorithm();
			default:
				return null;
		}
	}

	/**
	 * @return the subject alternative names of the given GeneralName tag, comma-separated, or
	 *	null if there are none.
	 */
	private String alternativeNames(int tag) {
		try {
			Collection<List<?>> names = m_certificate.getSubjectAlternativeNames();
			if (names == null) {
				return null;
			}
			StringBuilder text = new StringBuilder();
			for (List<?> name : names) {
				// Each list holds the Integer tag first and the name second; names with other tags
				// are skipped, and when nothing matches the result is null, not an empty string.
				if (((Integer) name.get(0)).intValue() == tag) {
					text.append(text.length() > 0 ? ", " : "").append(name.get(1));
				}
			}
			return text.length() > 0 ? text.toString() : null;
		} catch (CertificateParsingException e) {
			return null;
		}
	}

	public KeymanTree toTree() {
		KeymanTree tree = new KeymanTree(getLabel());
		KeymanTree.KeymanTreeNode root = tree.getRoot();
		root.addLeaf(detailName(DetailIdentifier.Version), get(DetailIdentifier.Version));
		root.addLeaf(detailName(DetailIdentifier.SerialNumber), get(DetailIdentifier.SerialNumber));
		root.addLeaf(detailName(DetailIdentifier.IssuedBy), get(DetailIdentifier.IssuedBy));
		KeymanTree.KeymanTreeNode validity = root.addBranch(detailName(DetailIdentifier.Valid));
		validity.addLeaf(Messages.getString("Label.NotBefore"), String.valueOf(m_certificate.getNotBefore()));
		validity.addLeaf(Messages.getString("Label.NotAfter"), String.valueOf(m_certificate.getNotAfter()));
		root.addLeaf(detailName(DetailIdentifier.Subject), get(DetailIdentifier.Subject));
		KeymanTree.KeymanTreeNode keyInfo = root.addBranch(Messages.getString("Label.PublicKeyInfo"));
		keyInfo.addLeaf(detailName(DetailIdentifier.KeyAlgorithm), get(DetailIdentifier.KeyAlgorithm));
		keyInfo.addLeaf(detailName(DetailIdentifier.KeySize), get(DetailIdentifier.KeySize));
		keyInfo.addLeaf(Messages.getString("Label.PublicKey"), hex(m_certificate.getPublicKey().getEncoded(), " "));
		KeymanTree.KeymanTreeNode extensions = root.addBranch(Messages.getString("Label.Extensions"));
		// X509Certificate returns null when there are no extensions of a kind, which addExtensions
		// treats as nothing to add; critical extensions are listed first and marked.
		addExtensions(extensions, m_certificate.getCriticalExtensionOIDs(), true);
		addExtensions(extensions, m_certificate.getNonCriticalExtensionOIDs(), false);
		root.addLeaf(detailName(DetailIdentifier.SignatureAlgorithm), get(DetailIdentifier.SignatureAlgorithm));
		root.addLeaf(detailName(DetailIdentifier.Fingerprint), get(DetailIdentifier.Fingerprint));
		return tree;
	}

	private void addExtensions(KeymanTree.KeymanTreeNode node, Collection<String> oids, boolean critical) {
		if (oids == null) {
			return;
		}
		for (String oid : oids) {
			// getExtensionValue yields the DER-encoded extension value, shown as space-separated
			// hex pairs.
			node.addLeaf(oid + (critical ? " (" + Messages.getString("Label.Critical") + ")" : ""), hex(m_certificate.getExtensionValue(oid), " "));
		}
	}
}
