/*
 * Implements a JCE KeyAgreement service that runs a key-encapsulation mechanism through the native
 * ICC layer. engineInit takes a PQC private key, records the KEM algorithm derived from it and
 * keeps the key. engineDoPhase then branches on the key it is given: a public key is encapsulated
 * against, yielding an encapsulation and a 32-byte shared secret, while a SecretKey is read as an
 * encapsulation and decapsulated with the stored private key. Results come back from doPhase as
 * PQCKEMSecret objects, and all three generateSecret forms throw instead. Messages and names come
 * from a string table built once at class load.
 */
package com.ibm.crypto.plus.provider;

import com.ibm.crypto.plus.provider.icc.ICCException;
import com.ibm.crypto.plus.provider.icc.ICCKEM;
import com.ibm.crypto.plus.provider.icc.PQCKey;

import ibm.security.internal.interfaces.PQCKEMSecret;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

public final class PQCKEMKeyAgreementImpl extends KeyAgreementSpi {
	private IBMJCEPlusProvider provider = null;
	private AlgorithmParameterSpec spec = null;
	private PQCPublicKey publicKey = null;
	private PQCPrivateKey privateKey = null;
	/**
	 * Both names are set by the constructors from the string table, and each constructor uses
	 * different entries.
	 */
	final String protocolName;
	String algorithm = null;
	/**
	 * Sizes the decapsulation buffer, though the native result replaces that buffer.
	 */
	final int secretLength = 32;

	final String serviceName;
	/**
	 * Reused by every encapsulation: the native call writes the shared secret into it, and
	 * PQCKEMSecretImpl clones it, so returned secrets do not share it. encapsulate accepts it only
	 * because it is exactly 32 bytes.
	 */
	byte[] sharedSecretBuffer = new byte[32];

	private static final String[] lookupStrings;

	static {
		String[] encoded = {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", ""
		};
		lookupStrings = new String[encoded.length];
		// strings are stored XOR-masked with a repeating five-value key
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int mask;
				switch (pos % 5) {
					case 0:
						mask = 74;
						break;
					case 1:
						mask = 81;
						break;
					case 2:
						mask = 39;
						break;
					case 3:
						mask = 107;
						break;
					default:
						mask = 25;
						break;
				}
				chars[pos] = (char) (chars[pos] ^ mask);
			}
			// Interning makes equal table entries share one String instance.
			lookupStrings[index] = new String(chars).intern();
		}
	}

	public PQCKEMKeyAgreementImpl(IBMJCEPlusProvider provider) {
		protocolName = lookupStrings[18];
		serviceName = lookupStrings[20];

		// The class check runs before the provider is stored, and a failure names the provider in
		// the SecurityException.
		if (!IBMJCEPlusProvider.verifyClass(getClass()))
			throw new SecurityException(lookupStrings[19] + provider.getName());
		this.provider = provider;
	}

	/**
	 * The algorithm argument is not stored here; the algorithm field is set only by engineInit.
	 */
	public PQCKEMKeyAgreementImpl(IBMJCEPlusProvider provider, String algorithm) {
		protocolName = lookupStrings[22];
		serviceName = lookupStrings[23];

		if (!IBMJCEPlusProvider.verifyClass(getClass()))
			throw new SecurityException(lookupStrings[21] + provider.getName());
		this.provider = provider;
	}

	/**
	 * The secret is returned by engineDoPhase, so this form and the next two always throw.
	 */
	protected byte[] engineGenerateSecret() throws IllegalStateException {
		throw new IllegalStateException(lookupStrings[24]);
	}

	protected SecretKey engineGenerateSecret(String algorithm) throws IllegalStateException, NoSuchAlgorithmException, InvalidKeyException {
		throw new IllegalStateException(lookupStrings[5]);
	}

	protected int engineGenerateSecret(byte[] sharedSecret, int offset) throws IllegalStateException, ShortBufferException {
		throw new IllegalStateException(lookupStrings[13]);
	}

	@SuppressWarnings({"unused","resource"})
	protected Key engineDoPhase(Key key, boolean lastPhase) throws InvalidKeyException, IllegalStateException {

		// Only a single, final phase is supported.
		if (!lastPhase)
			throw new IllegalStateException(lookupStrings[9]);

		if (key instanceof PQCPublicKey) {

			PQCPublicKey pqcKey = (PQCPublicKey) key;

			// For a public key, engineInit must have run first, since it sets algorithm.
			if (algorithm == null)
				throw new IllegalStateException(lookupStrings[8]);

			// The key's algorithm is mapped to a KEM name and compared case-insensitively with the
			// one from init, so a key for a different KEM is rejected.
			String keyAlg = PQCKEMUtil.getKEMAlgorithm(pqcKey.getAlgorithm());
			if ( (keyAlg == null) || (!keyAlg.equalsIgnoreCase(algorithm)) )
				throw new InvalidKeyException(lookupStrings[11]);

			if (pqcKey instanceof PQCPublicKey) {
			}
			else {// prepare PQCKey
				pqcKey = new PQCPublicKey(provider, pqcKey.getEncoded());
				if (Arrays.equals(pqcKey.getEncoded(), publicKey.getEncoded())) {
					throw new InvalidKeyException(lookupStrings[12]);
				}
			}

			PQCKEMSecret secret = null;
			try {
				secret = encapsulate(pqcKey, sharedSecretBuffer, algorithm);
			} 
			catch (IllegalBlockSizeException e) {
				// The length failure is rethrown as InvalidKeyException, because doPhase may not
				// declare IllegalBlockSizeException.
				throw new InvalidKeyException(lookupStrings[7]);
			}
			return secret;
		}
		else if (key instanceof SecretKey) {
			
			// For a SecretKey, its encoded bytes are taken as the encapsulation and opened with
			// the private key stored by engineInit.
			PQCKEMSecret secret = null;
			try {
				secret = decapsulate(privateKey, (SecretKey)key, algorithm);
			} 
			catch (NoSuchAlgorithmException e) {
				throw new InvalidKeyException(lookupStrings[10]);
			}
			return secret;
		}
		else {
			throw new InvalidKeyException(lookupStrings[6]);
		}
	}

	/**
	 * Checks the output buffer, allocates an encapsulation array sized for the algorithm, and lets
	 * the native call fill both arrays. It then wraps them, and an ICCException becomes
	 * InvalidKeyException with its message appended.
	 */
	PQCKEMSecret encapsulate(PQCPublicKey pqcKey, byte[] sharedSecret, String algorithm) throws IllegalBlockSizeException, InvalidKeyException {
		final String methodName= lookupStrings[27];

		// A null or empty buffer gives InvalidKeyException, while any other length but 32 (for
		// example 16) gives IllegalBlockSizeException.
		if ((sharedSecret == null) || (sharedSecret.length == 0))
		{
			throw new InvalidKeyException(lookupStrings[28]);
		}
		
		if(sharedSecret.length != 32) {	
			throw new IllegalBlockSizeException(lookupStrings[25]);
		}

		try {
			PQCKey iccKey = pqcKey.getPQCKey();
			byte[] encapSecret = new byte[ PQCKEMUtil.getEncapsulationLength(algorithm) ];
			ICCKEM.ICCKEM_encapsulate(provider.getICCContext(), iccKey.getPKeyId(), encapSecret, sharedSecret);

			return new PQCKEMSecretImpl(encapSecret, sharedSecret);
		} 
		catch (ICCException ke) {
			throw new InvalidKeyException(lookupStrings[26] + ke.getMessage());
		}
	}

	/**
	 * Sends the encapsulation bytes to the native decapsulation and pairs them with the recovered
	 * secret.
	 */
	PQCKEMSecret decapsulate(PQCPrivateKey pqcKey, SecretKey encapKey, String algorithm) throws InvalidKeyException, NoSuchAlgorithmException {
		final String methodName= lookupStrings[14];

		byte[] encapsulation = encapKey.getEncoded();
		if (encapsulation.length == 0)
		{
			throw new InvalidKeyException(lookupStrings[15]);
		}

		// The length must be a nonzero multiple of 8: for example 1088 passes (136 × 8), while
		// 1089 is rejected.
		if (encapsulation.length % 8 != 0) {
			throw new InvalidKeyException(lookupStrings[17]);
		}

		// This buffer is replaced by the array the native call returns.
		byte[] original = new byte[secretLength];
		try {
			PQCKey iccKey = pqcKey.getPQCKey();
			original = ICCKEM.ICCKEM_decapsulate(provider.getICCContext(), iccKey.getPKeyId(), encapsulation);

		} catch (ICCException ke) {
			throw new InvalidKeyException(lookupStrings[16] + ke.getMessage());
		}

		return new PQCKEMSecretImpl(encapsulation, original);
	}


	@SuppressWarnings({"null","unused"})
	protected void engineInit(Key key, SecureRandom random) throws InvalidKeyException {
		// Delegates with a null parameter spec, so both init forms behave alike.
		engineInit(key, null, random);
	}

	protected void engineInit(Key key, AlgorithmParameterSpec algSpec, SecureRandom random) throws InvalidKeyException {
		String methodName = lookupStrings[4];

		if (key == null)
			throw new InvalidKeyException(lookupStrings[3]);
		// Only PQCPrivateKey is accepted, and a null KEM name from getKEMAlgorithm means the key
		// is not a KEM key.
		if (!(key instanceof PQCPrivateKey))
			throw new InvalidKeyException(lookupStrings[0]);
		PQCPrivateKey pqcKey = (PQCPrivateKey) key;
		algorithm = PQCKEMUtil.getKEMAlgorithm(pqcKey.getAlgorithm());
		if (algorithm == null)
			throw new InvalidKeyException(lookupStrings[1]);

		if (pqcKey instanceof PQCPrivateKey) {
		} else {
			// prepare PQCKey
			privateKey = new PQCPrivateKey(provider, pqcKey.getEncoded());
			if (Arrays.equals(pqcKey.getEncoded(), privateKey.getEncoded()) == false)
				throw new InvalidKeyException(lookupStrings[2]);
			return;
		}
		// Kept for later decapsulation in engineDoPhase.
		privateKey = pqcKey;
	}
}
