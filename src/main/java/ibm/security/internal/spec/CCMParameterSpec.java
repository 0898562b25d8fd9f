package ibm.security.internal.spec;

import java.security.spec.AlgorithmParameterSpec;

/**
 * The parameters of CCM: the tag length in bits and the nonce.
 */
public final class CCMParameterSpec implements AlgorithmParameterSpec {

    private final int tagLen;
    private final byte[] nonce;

    public CCMParameterSpec(int tagLen, byte[] nonce) {
        this.tagLen = tagLen;
        this.nonce = nonce.clone();
    }
}
