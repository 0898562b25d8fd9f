package ibm.security.internal.spec;

import java.security.spec.AlgorithmParameterSpec;

/**
 * The parameters of ChaCha20: a 12-byte nonce and the initial block counter.
 */
public final class ChaCha20ParameterSpec implements AlgorithmParameterSpec {

    private final byte[] nonce;
    private final int counter;

    public ChaCha20ParameterSpec(byte[] nonce, int counter) {
        this.nonce = nonce.clone();
        this.counter = counter;
    }

    public byte[] getNonce() {
        return nonce.clone();
    }

    public int getCounter() {
        return counter;
    }
}
