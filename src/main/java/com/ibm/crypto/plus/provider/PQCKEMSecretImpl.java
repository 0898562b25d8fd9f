/*
 * Holds the result of a KEM operation, an encapsulation plus shared secret, and converts it to and
 * from a DER SEQUENCE of up to two OCTET STRINGs, with the encapsulation first. One constructor
 * copies given arrays, and the other parses an encoding. getSecret returns a copy, while
 * getEncapsulation returns the held array.
 */
package com.ibm.crypto.plus.provider;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import ibm.security.internal.interfaces.PQCKEMSecret;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public final class PQCKEMSecretImpl implements PQCKEMSecret 
{
	private static final long serialVersionUID = 6873909933237522780L;
	/**
	 * May be null when parsed from a sequence holding only the encapsulation.
	 */
	byte[] secret = null;
	byte[] encapsulation = null;

	private static final String[] lookupStrings;

	static {
		String[] encoded = { "", "", "", "" };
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
						mask = 56;
						break;
					case 2:
						mask = 47;
						break;
					case 3:
						mask = 119;
						break;
					default:
						mask = 46;
						break;
				}
				chars[pos] = (char) (chars[pos] ^ mask);
			}
			lookupStrings[index] = new String(chars).intern();
		}
	}

	public PQCKEMSecretImpl(byte[] encapsulation, byte[] secret) {
		// Both arrays are cloned so later writes to the caller's arrays, such as a reused buffer,
		// do not alter this object; a null argument throws NullPointerException.
		this.secret = secret.clone();
		this.encapsulation = encapsulation.clone();
	}
	
	/**
	 * The outer tag must be SEQUENCE, each field is read only while content bytes remain, and
	 * leftover bytes are rejected. For example, one octet string sets the encapsulation and leaves
	 * secret null, while three throw IOException.
	 */
	@SuppressWarnings("resource")
	public PQCKEMSecretImpl(byte[] encoded) throws IOException 
	{
		ByteArrayInputStream bis = new ByteArrayInputStream(encoded);
		DerValue val = new DerValue(bis);

		if (val.getTag() != DerValue.tag_Sequence)
			throw new IOException(lookupStrings[3]);

		if (val.getData().available() > 0)
			encapsulation = val.getData().getOctetString();
		else 
			encapsulation = null;

		if (val.getData().available() > 0)
			secret = val.getData().getOctetString();
		else 
			secret = null;

		if (val.getData().available() != 0)
			throw new IOException(lookupStrings[2]);
	}

	/**
	 * Returns the held array itself, unlike getSecret.
	 */
	public byte[] getEncapsulation() 
	{
		return encapsulation;
	}

	/**
	 * The secret is written only when present, so a secret-less object encodes as a one-element
	 * sequence that the parsing constructor reads back with secret null. An IOException yields
	 * null.
	 */
	public byte[] getEncoded() 
	{
		DerOutputStream seq = new DerOutputStream();
		DerOutputStream val = new DerOutputStream();

		try {
			val.putOctetString(encapsulation);
			if (secret != null)
				val.putOctetString(secret);
				
			seq.write(DerValue.tag_Sequence, val.toByteArray());
		}
		catch (IOException e) {
			return null;
		}

		return seq.toByteArray();
	}

	public byte[] getSecret() 
	{
		return (secret == null) ? null : secret.clone();
	}

	/**
	 * The algorithm and format are fixed entries from the string table.
	 */
	@Override
	public String getAlgorithm() {
		return lookupStrings[1];
	}

	@Override
	public String getFormat() 
	{
		return lookupStrings[0];
	}
}
