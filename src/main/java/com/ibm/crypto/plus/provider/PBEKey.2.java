package com.ibm.crypto.plus.provider;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class PBEKey
implements SecretKey {
    private static final long serialVersionUID = 6550714301310581595L;
    private byte[] key;
    private String type;
    private static final String[] decodedStrings = new String[10 + 1];

    public PBEKey(KeySpec keySpec, String type) throws InvalidKeySpecException {
        if (!(keySpec instanceof PBEKeySpec) && !(keySpec instanceof PKCS5KeySpec) && !(keySpec instanceof SecretKeySpec)) {
            throw new InvalidKeySpecException(decodedStrings[9]);
        }
        char[] password = null;
        if (keySpec instanceof PBEKeySpec) {
            password = ((PBEKeySpec)keySpec).getPassword();
        }
        if (keySpec instanceof PKCS5KeySpec) {
            password = ((PKCS5KeySpec)keySpec).getPassword();
        }
        if (keySpec instanceof SecretKeySpec) {
            byte[] encoded = ((SecretKeySpec)keySpec).getEncoded();
            String text = null;
            try {
                text = new String(encoded, decodedStrings[8]);
            }
            catch (UnsupportedEncodingException e) {
                text = new String(encoded);
            }
            password = text.toCharArray();
        }
        if (password == null) {
            throw new InvalidKeySpecException(decodedStrings[10]);
        }
        // only printable ASCII characters are accepted
        for (int i = 0; i < password.length; ++i) {
            if (password[i] >= ' ' && password[i] <= '~') continue;
            throw new InvalidKeySpecException(decodedStrings[7]);
        }
        this.key = new byte[password.length];
        for (int i = 0; i < password.length; ++i) {
            this.key[i] = (byte)(password[i] & 127);
        }
        Arrays.fill(password, ' ');
        this.type = type;
    }

    @Override
    public synchronized byte[] getEncoded() {
        return (byte[])this.key.clone();
    }

    @Override
    public String getAlgorithm() {
        return this.type;
    }

    @Override
    public String getFormat() {
        return decodedStrings[0];
    }

    @Override
    public int hashCode() {
        int n = 0;
        for (int i = 1; i < this.key.length; ++i) {
            n += this.key[i] * i;
        }
        int n2 = this.getAlgorithm().toLowerCase().hashCode();
        return n ^ n2;
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof SecretKey)) {
            return false;
        }
        SecretKey secretKey = (SecretKey)object;
        if (secretKey.getAlgorithm().equalsIgnoreCase(this.type) || secretKey.getAlgorithm().toUpperCase().equals(decodedStrings[6]) || this.type.equals(decodedStrings[4]) && secretKey.getAlgorithm().toUpperCase().startsWith(decodedStrings[5])) {
            byte[] otherEncoded = secretKey.getEncoded();
            boolean equal = MessageDigest.isEqual(this.key, otherEncoded);
            Arrays.fill(otherEncoded, (byte)0);
            return equal;
        }
        return false;
    }

    private void readObject(ObjectInputStream objectInputStream) throws IOException, ClassNotFoundException {
        objectInputStream.defaultReadObject();
        if (this.type == null) {
            this.type = decodedStrings[1];
        }
        if (this.key == null) {
            throw new InvalidObjectException(decodedStrings[2]);
        }
        this.key = (byte[])this.key.clone();
        if (this.key.length == 1 && this.key[0] == 0) {
            return;
        }
        for (int i = 0; i < this.key.length; ++i) {
            if (this.key[i] >= 32 && this.key[i] <= 126) continue;
            throw new InvalidObjectException(decodedStrings[3]);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            synchronized (this) {
                if (this.key != null) {
                    Arrays.fill(this.key, (byte)0);
                    this.key = null;
                }
            }
        }
        finally {
            super.finalize();
        }
    }

    // Decodes the XOR-masked string table.
    static {
        String encoded = "";
        int next = -1;
        String[] target = decodedStrings;
        int index = 0;
        do {
            int current = next;
            char[] chars = encoded.toCharArray();
            for (int i = 0; i < chars.length; ++i) {
                int position = i % 5;
                int mask = 15;
                switch (position) {
                    case 0: {
                        mask = 40;
                        break;
                    }
                    case 1: {
                        mask = 84;
                        break;
                    }
                    case 2: {
                        mask = 37;
                        break;
                    }
                    case 3: {
                        mask = 27;
                    }
                }
                chars[i] = (char)(chars[i] ^ mask);
            }
            String decoded = new String(chars).intern();
            switch (current) {
                case 0: {
                    target[index] = decoded;
                    target = decodedStrings;
                    index = 2;
                    encoded = "";
                    next = 1;
                    break;
                }
                case 1: {
                    target[index] = decoded;
                    target = decodedStrings;
                    index = 3;
                    encoded = "";
                    next = 2;
                    break;
                }
                case 2: {
                    target[index] = decoded;
                    target = decodedStrings;
                    index = 4;
                    encoded = "";
                    next = 3;
                    break;
                }
                case 3: {
                    target[index] = decoded;
                    target = decodedStrings;
                    index = 5;
                    encoded = "";
                    next = 4;
                    break;
                }
                case 4: {
                    target[index] = decoded;
                    target = decodedStrings;
                    index = 6;
                    encoded = "";
                    next = 5;
                    break;
                }
                case 5: {
                    target[index] = decoded;
                    target = decodedStrings;
                    index = 7;
                    encoded = "";
                    next = 6;
                    break;
                }
                case 6: {
                    target[index] = decoded;
                    target = decodedStrings;
                    index = 8;
                    encoded = "";
                    next = 7;
                    break;
                }
                case 7: {
                    target[index] = decoded;
                    target = decodedStrings;
                    index = 9;
                    encoded = "";
                    next = 8;
                    break;
                }
                case 8: {
                    target[index] = decoded;
                    target = decodedStrings;
                    index = 10;
                    encoded = "";
                    next = 9;
                    break;
                }
                case 9: {
                    target[index] = decoded;
                    break;
                }
                default: {
                    target[index] = decoded;
                    target = decodedStrings;
                    index = 1;
                    encoded = "";
                    next = 0;
                }
            }
            if (current == 9) break;
        } while (true);
    }
}
