package com.ibm.gsk.ikeyman.certrequest.cmscertrequest;

import com.ibm.gsk.ikeyman.sequence.bytes.ByteSequenceFactory;
import com.ibm.security.pkcs10.CertificationRequest;
import com.ibm.security.pkcsutil.PKCSException;

import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PKCS8Generator;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

/**
 * <p>RequestRecordEncodingFactory defines a factory pattern for RequestRecordEncoding
 * implementations.</p>
 *
 * <p>Encoding layout: a buffer holding the DER of the PKCS#10 request, then a buffer holding the
 * DER of a PKCS#8 EncryptedPrivateKeyInfo. The key is encrypted with PBES2: PBKDF2 with
 * HMAC-SHA256 (random salt, KEY_ITERATION_COUNT rounds) and AES-256-CBC, keyed by the store
 * password.</p>
 */
final class RequestRecordEncodingFactory {

	static final int KEY_ITERATION_COUNT = 10000;

	private static final BouncyCastleProvider s_provider = new BouncyCastleProvider();

	private RequestRecordEncodingFactory() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	/**
	 * <p>Encrypts the key under the password and encodes it with the request. The record ID and
	 * label are kept by the record itself, beside the encoding.</p>
	 */
	public static RequestRecordEncoding newRequestRecordEncoding(int recordId, CertificationRequest request, PrivateKey privateKey, char[] password,
		String label) throws PKCSException, IOException {
		if (request == null || privateKey == null || password == null) {
			throw new NullPointerException();
		}
		byte[] encryptedKey;
		try {
			JceOpenSSLPKCS8EncryptorBuilder encryptor = new JceOpenSSLPKCS8EncryptorBuilder(PKCS8Generator.AES_256_CBC);
			encryptor.setProvider(s_provider);
			encryptor.setPRF(PKCS8Generator.PRF_HMACSHA256);
			encryptor.setIterationCount(KEY_ITERATION_COUNT);
			encryptor.setPassword(password);
			encryptedKey = new JcaPKCS8Generator(privateKey, encryptor.build()).generate().getContent();
		} catch (Exception e) {
			throw new PKCSException("private key of " + label + " could not be encrypted", e);
		}
		Buffer requestBuffer = BufferFactory.newBuffer(ByteSequenceFactory.newByteSequence(request.getEncoded()));
		Buffer keyBuffer = BufferFactory.newBuffer(ByteSequenceFactory.newByteSequence(encryptedKey));
		return new RequestRecordEncodingImpl(requestBuffer, keyBuffer);
	}

	/**
	 * <p>Reads an encoding: the request buffer, then the encrypted key buffer.</p>
	 */
	static RequestRecordEncoding newRequestRecordEncoding(InputStream inputStream) throws IOException {
		Buffer requestBuffer = BufferFactory.newBuffer(inputStream);
		Buffer keyBuffer = BufferFactory.newBuffer(inputStream);
		return new RequestRecordEncodingImpl(requestBuffer, keyBuffer);
	}

	private static final class RequestRecordEncodingImpl extends AbstractByteSequenceView implements RequestRecordEncoding {
		private final Buffer m_request;
		private final Buffer m_encryptedKey;

		RequestRecordEncodingImpl(Buffer request, Buffer encryptedKey) {
			super(request.append(encryptedKey));
			m_request = request;
			m_encryptedKey = encryptedKey;
		}

		public CertificationRequest getCertificationRequest() throws IOException {
			return new CertificationRequest(ByteSequenceFactory.toByteArray(m_request.getContent()));
		}

		public PrivateKey getPrivateKey(char[] password) throws PKCSException {
			try {
				PKCS8EncryptedPrivateKeyInfo info = new PKCS8EncryptedPrivateKeyInfo(ByteSequenceFactory.toByteArray(m_encryptedKey.getContent()));
				PrivateKeyInfo keyInfo = info.decryptPrivateKeyInfo(new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(s_provider).build(password));
				return new JcaPEMKeyConverter().setProvider(s_provider).getPrivateKey(keyInfo);
			} catch (Exception e) {
				// A wrong password shows as bad padding or as undecodable key data.
				throw new PKCSException("private key could not be decrypted", e);
			}
		}
	}
}
