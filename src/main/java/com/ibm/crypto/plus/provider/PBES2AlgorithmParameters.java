package com.ibm.crypto.plus.provider;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

abstract class PBES2AlgorithmParameters extends AlgorithmParametersSpi {
    private IBMJCEPlusProvider provider = null;

    /* Encoded strings, decoded once when the class is loaded */
    private static final String[] stringTable = decodeAll(new String[] {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "" });

    private static final int pbes2OidBytes[] = new int[] { 1, 2, 840, 113549, 1, 5, 13 };

    private static final int pbkdf2OidBytes[] = new int[] { 1, 2, 840, 113549, 1, 5, 12 };

    private static final int hmacSha1OidBytes[] = new int[] { 1, 2, 840, 113549, 2, 7 };

    private static final int hmacSha224OidBytes[] = new int[] { 1, 2, 840, 113549, 2, 8 };

    private static final int hmacSha256OidBytes[] = new int[] { 1, 2, 840, 113549, 2, 9 };

    private static final int hmacSha384OidBytes[] = new int[] { 1, 2, 840, 113549, 2, 10 };

    private static final int hmacSha512OidBytes[] = new int[] { 1, 2, 840, 113549, 2, 11 };

    private static final int aes128CbcOidBytes[] = new int[] { 2, 16, 840, 1, 101, 3, 4, 1, 2 };

    private static final int aes192CbcOidBytes[] = new int[] { 2, 16, 840, 1, 101, 3, 4, 1, 22 };

    private static final int aes256CbcOidBytes[] = new int[] { 2, 16, 840, 1, 101, 3, 4, 1, 42 };

    private static ObjectIdentifier pbes2Oid;

    private static ObjectIdentifier pbkdf2Oid;

    private static ObjectIdentifier hmacSha1Oid;

    private static ObjectIdentifier hmacSha224Oid;

    private static ObjectIdentifier hmacSha256Oid;

    private static ObjectIdentifier hmacSha384Oid;

    private static ObjectIdentifier hmacSha512Oid;

    private static ObjectIdentifier aes128CbcOid;

    private static ObjectIdentifier aes192CbcOid;

    private static ObjectIdentifier aes256CbcOid;

    static {
        try {
            pbes2Oid = new ObjectIdentifier(pbes2OidBytes);
            pbkdf2Oid = new ObjectIdentifier(pbkdf2OidBytes);
            hmacSha1Oid = new ObjectIdentifier(hmacSha1OidBytes);
            hmacSha224Oid = new ObjectIdentifier(hmacSha224OidBytes);
            hmacSha256Oid = new ObjectIdentifier(hmacSha256OidBytes);
            hmacSha384Oid = new ObjectIdentifier(hmacSha384OidBytes);
            hmacSha512Oid = new ObjectIdentifier(hmacSha512OidBytes);
            aes128CbcOid = new ObjectIdentifier(aes128CbcOidBytes);
            aes192CbcOid = new ObjectIdentifier(aes192CbcOidBytes);
            aes256CbcOid = new ObjectIdentifier(aes256CbcOidBytes);
        } catch (IOException e) {
            /* OIDs that cannot be built stay null */
        }

    }

    private String algorithmName = null;

    private byte[] salt = null;

    private int iterationCount = 0;

    private AlgorithmParameterSpec paramSpec = null;

    private ObjectIdentifier prfOid = hmacSha1Oid;

    private ObjectIdentifier cipherOid = null;

    private int keySize = -1;

    private static String[] decodeAll(String[] encoded) {
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decode(encoded[i]);
        }
        return decoded;
    }

    /* XORs each character with a repeating five-value key */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 112;
                break;
            case 1:
                key = 15;
                break;
            case 2:
                key = 29;
                break;
            case 3:
                key = 11;
                break;
            default:
                key = 46;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    PBES2AlgorithmParameters() {
    }

    PBES2AlgorithmParameters(IBMJCEPlusProvider provider, String algorithmName) throws NoSuchAlgorithmException {
        /*
         * Refuse construction unless the provider accepts this class.
         */
        if (!IBMJCEPlusProvider.verifyClass(this.getClass())) {
            throw new SecurityException(stringTable[24] + provider.getName());
        }

        this.provider = IBMJCEPlus.getProvider();
        int idx = -1;
        this.algorithmName = algorithmName;

        if (!algorithmName.startsWith(stringTable[20]) || (idx = algorithmName.indexOf(stringTable[33], 8)) <= 0)
            throw new NoSuchAlgorithmException(stringTable[30] + algorithmName);

        String keyDerivationAlgName = algorithmName.substring(7, idx);
        String encryptionAlgName = algorithmName.substring(idx + 3);

        if ((idx = encryptionAlgName.indexOf(stringTable[19])) > 0) {
            this.keySize = Integer.parseInt(encryptionAlgName.substring(0, idx));
            encryptionAlgName = encryptionAlgName.substring(idx + 3);
        } else if ((idx = encryptionAlgName.indexOf('_')) > 0) {
            if (encryptionAlgName.indexOf('/', idx + 1) > 0) {
                this.keySize = Integer.parseInt(encryptionAlgName.substring(idx + 1, encryptionAlgName.indexOf('/', idx + 1)));
            } else
                this.keySize = Integer.parseInt(encryptionAlgName.substring(idx + 1));
            encryptionAlgName = encryptionAlgName.substring(0, idx);
        }

        if (keyDerivationAlgName.equals(stringTable[25])) {
            this.prfOid = hmacSha1Oid;
        } else if (keyDerivationAlgName.equals(stringTable[27])) {
            this.prfOid = hmacSha224Oid;
        } else if (keyDerivationAlgName.equals(stringTable[23])) {
            this.prfOid = hmacSha256Oid;
        } else if (keyDerivationAlgName.equals(stringTable[26])) {
            this.prfOid = hmacSha384Oid;
        } else if (keyDerivationAlgName.equals(stringTable[31])) {
            this.prfOid = hmacSha512Oid;
        } else {
            throw new NoSuchAlgorithmException(stringTable[29] + keyDerivationAlgName);
        }
        if (encryptionAlgName.equals(stringTable[21])) {
            switch (this.keySize) {
            case 128:
                this.cipherOid = aes128CbcOid;
                break;
            case 256:
                this.cipherOid = aes256CbcOid;
                break;
            default:
                throw new NoSuchAlgorithmException(stringTable[28] + keySize + stringTable[32] + encryptionAlgName);
            }
        } else {
            throw new NoSuchAlgorithmException(stringTable[22] + encryptionAlgName);
        }
    }

    /**
     * Initializes this parameter object using the parameters specified in
     * <code>paramSpec</code>.
     *
     * @param paramSpec the parameter specification.
     *
     * @exception InvalidParameterSpecException if the given parameter specification
     *                                          is inappropriate for the
     *                                          initialization of this parameter
     *                                          object.
     */
    @Override
    protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
        if (paramSpec instanceof PBEParameterSpec) {
            /* If paramSpec is a javax.crypto.spec.PBEParameterSpec, we get attributes from it */
            this.salt = ((PBEParameterSpec) paramSpec).getSalt().clone();
            this.iterationCount = ((PBEParameterSpec) paramSpec).getIterationCount();
            /* Store wrapped cipher parameter spec if any */
            this.paramSpec = ((PBEParameterSpec) paramSpec).getParameterSpec();
        } else {
            throw new InvalidParameterSpecException(stringTable[17]);
        }

    }

    /**
     * Imports the specified parameters and decodes them according to the ASN.1
     * specification for PBES2AlgorithmParameters.
     *
     * <p>
     *
     * <pre>
     * PBES2-Algorithms ALGORITHM-IDENTIFIER ::=
     * { {PBES2-params IDENTIFIED BY id-PBES2 }, ... }
     *
     * id-PBES2 OBJECT IDENTIFIER ::=
     * { pkcs-5 13 }
     *
     * PBES2-params ::= SEQUENCE {
     * keyDerivationFunc AlgorithmIdentifier {{PBES2-KDFs}},
     * encryptionScheme AlgorithmIdentifier {{PBES2-Encs}} }
     *
     * PBES2-KDFs ALGORITHM-IDENTIFIER ::=
     * { {PBKDF2-params IDENTIFIED BY id-PBKDF2} , ... }
     *
     * PBES2-Encs ALGORITHM-IDENTIFIER ::= { ... }
     *
     * PBKDF2-params ::= SEQUENCE {
     * salt CHOICE {
     * specified OCTET STRING,
     * otherSource AlgorithmIdentifier {{PBKDF2-SaltSources}} },
     * iterationCount INTEGER (1..MAX),
     * keyLength INTEGER (1..MAX) OPTIONAL,
     * prf AlgorithmIdentifier {{PBKDF2-PRFs}} DEFAULT algid-hmacWithSHA1 }
     *
     * PBKDF2-PRFs ALGORITHM-IDENTIFIER ::= { {NULL IDENTIFIED BY
     * id-hmacWithSHA1} | {NULL IDENTIFIED BY id-hmacWithSHA224} | {NULL IDENTIFIED
     * BY id-hmacWithSHA256}| {NULL IDENTIFIED BY id-hmacWithSHA384}|{NULL
     * IDENTIFIED BY id-hmacWithSHA512}, ... }
     * </pre>
     *
     * <p>
     *
     * @param params the encoded parameters. The encoding is done using the ASN.1
     *               DER Specification.
     *
     * @exception IOException on decoding errors
     */
    @Override
    protected void engineInit(byte[] params) throws IOException {
        String prfName = null;
        String encAlgName = null;

        DerValue pbes2AlgId = new DerValue(params);

        if (pbes2AlgId.getTag() != DerValue.tag_Sequence) {
            throw new IOException(stringTable[2]);
        }

        DerValue algOid = pbes2AlgId.getData().getDerValue();

        // If the outer sequence starts with an OID, step into its parameters
        if (algOid.getTag() == DerValue.tag_ObjectId) {
            pbes2AlgId = pbes2AlgId.getData().getDerValue();
            algOid = pbes2AlgId.getData().getDerValue();
        }

        prfName = decodePbkdf2Params(algOid);

        if (pbes2AlgId.getTag() != DerValue.tag_Sequence) {
            throw new IOException(stringTable[3]);
        }

        encAlgName = decodeCipherParams(pbes2AlgId.getData().getDerValue());

        this.algorithmName = stringTable[1] + prfName + stringTable[0] + encAlgName;
    }

    private String decodePbkdf2Params(DerValue pbkdf2AlgId) throws IOException {
        String prfName = null;

        if (!pbkdf2Oid.equals(pbkdf2AlgId.getData().getOID())) {
            throw new IOException(stringTable[12]);
        }

        if (pbkdf2AlgId.getTag() != DerValue.tag_Sequence) {
            throw new IOException(stringTable[13]);
        }

        DerValue params = pbkdf2AlgId.getData().getDerValue();
        if (params.getTag() != DerValue.tag_Sequence) {
            throw new IOException(stringTable[10]);
        }

        DerValue saltValue = params.getData().getDerValue();
        if (saltValue.getTag() != DerValue.tag_OctetString) {
            throw new IOException(stringTable[7]);
        }
        this.salt = saltValue.getOctetString();

        this.iterationCount = params.getData().getInteger().intValue();
        DerValue prfValue = null;
        DerValue keylenValue = null;

        if (params.getData().available() > 0) {
            keylenValue = params.getData().getDerValue();
            if (keylenValue.getTag() != DerValue.tag_Integer) {
                prfValue = keylenValue;
                keylenValue = null;
            } else {
                this.keySize = keylenValue.getInteger().intValue() * 8;
            }
        }

        prfName = stringTable[9];
        if (prfValue == null && params.getData().available() > 0) {
            prfValue = params.getData().getDerValue();
        }
        if (prfValue != null) {
            prfOid = prfValue.getData().getOID();
            if (hmacSha1Oid.equals(prfOid)) {
                prfName = stringTable[15];
            } else if (hmacSha224Oid.equals(prfOid)) {
                prfName = stringTable[14];
            } else if (hmacSha256Oid.equals(prfOid)) {
                prfName = stringTable[4];
            } else if (hmacSha384Oid.equals(prfOid)) {
                prfName = stringTable[11];
            } else if (hmacSha512Oid.equals(prfOid)) {
                prfName = stringTable[8];
            } else {
                throw new IOException(stringTable[6]);
            }
            if (prfValue.getData().available() != 0) {
                DerValue tmp = prfValue.getData().getDerValue();
                if (tmp.getTag() != DerValue.tag_Null) {
                    throw new IOException(stringTable[5]);
                }
            }
        }

        return prfName;
    }

    private String decodeCipherParams(DerValue cipherAlgId) throws IOException {
        String cipherName = null;

        this.cipherOid = cipherAlgId.getData().getOID();
        /*
         * The cipher parameters hold the IV.
         */
        if (aes128CbcOid.equals(cipherOid)) {
            cipherName = stringTable[36];
            this.paramSpec = new IvParameterSpec(cipherAlgId.getData().getOctetString());
            this.keySize = 128;
        } else if (aes256CbcOid.equals(cipherOid)) {
            cipherName = stringTable[34];
            this.paramSpec = new IvParameterSpec(cipherAlgId.getData().getOctetString());
            this.keySize = 256;
        } else {
            throw new IOException(stringTable[35]);
        }

        return cipherName;
    }

    /**
     * Imports the <code>params</code> parameters and decodes them according to the
     * specified decoding scheme. If <code>format</code> is null, the default format
     * is ASN.1.
     *
     * @param params the encoded parameters.
     * @param format the name of the decoding scheme.
     *
     * @exception IOException on decoding errors
     */
    @Override
    protected void engineInit(byte[] params, String format) throws IOException {
        engineInit(params);
    }

    /**
     * Returns a (transparent) specification of this parameter object in
     * <code>T</code> class.
     *
     * @param paramSpec the specification class in which the parameters should be
     *                  returned.
     *
     * @return the parameter specification.
     *
     * @exception InvalidParameterSpecException if the requested specification is
     *                                          inappropriate for this parameter
     *                                          object.
     */
    @Override
    protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec) throws InvalidParameterSpecException {
        if (paramSpec.isAssignableFrom(PBEParameterSpec.class)) {
            return paramSpec.cast(new PBEParameterSpec(this.salt, this.iterationCount, this.paramSpec));
        } else {
            throw new InvalidParameterSpecException(stringTable[18]);
        }
    }

    /**
     * Returns the parameters in their default encoding format.
     *
     * @return the encoded parameters.
     *
     * @exception IOException on encoding errors
     */
    @Override
    protected byte[] engineGetEncoded() throws IOException {
        DerOutputStream out = new DerOutputStream();
        DerOutputStream pbes2Out = new DerOutputStream();

        // write algorithm identifier
        DerOutputStream algAid = new DerOutputStream();

        algAid.putOID(pbkdf2Oid);

        // Key derivation parameters and PRF
        DerOutputStream pbkdf2Params = new DerOutputStream();
        try {
            pbkdf2Params.putOctetString(this.salt);
            pbkdf2Params.putInteger(this.iterationCount);
            if (this.keySize > 0) {
                pbkdf2Params.putInteger(this.keySize / 8);
            }
        } catch (IOException ex) {
            throw ex;
        }
        DerOutputStream prfAid = new DerOutputStream();
        prfAid.putOID(prfOid);
        prfAid.putNull();
        pbkdf2Params.write(DerValue.tag_Sequence, prfAid);

        algAid.write(DerValue.tag_Sequence, pbkdf2Params);
        pbes2Out.write(DerValue.tag_Sequence, algAid);

        DerOutputStream cipherOut = new DerOutputStream();
        try {
            cipherOut.putOID(cipherOid);
            if (paramSpec != null && paramSpec instanceof IvParameterSpec) {
                cipherOut.putOctetString(((IvParameterSpec) paramSpec).getIV());
            } else
                throw new IOException(stringTable[16]);
        } catch (IOException ex) {
            throw ex;
        }
        pbes2Out.write(DerValue.tag_Sequence, cipherOut);
        out.write(DerValue.tag_Sequence, pbes2Out);

        return out.toByteArray();
    }

    /**
     * Returns the parameters encoded in the specified scheme. If <code>format</code>
     * is null, the default encoding format is ASN.1.
     *
     * @param format the name of the encoding format.
     *
     * @return the parameters encoded using the specified encoding scheme.
     *
     * @exception IOException on encoding errors
     */
    @Override
    protected byte[] engineGetEncoded(String format) throws IOException {
        return engineGetEncoded();
    }

    /**
     * Returns a formatted string describing the parameters.
     *
     * @return a formatted string describing the parameters.
     */
    @Override
    protected String engineToString() {
        return this.algorithmName;
    }

    /**
     * The generic PBES2 parameters, which take their algorithms from the
     * encoding.
     */
    public static final class General extends PBES2AlgorithmParameters {
        public General() {
            super();
        }
    }
}
