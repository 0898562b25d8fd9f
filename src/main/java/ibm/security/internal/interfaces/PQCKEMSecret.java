package ibm.security.internal.interfaces;

import javax.crypto.SecretKey;

/**
 * What a KEM key agreement gives back: the encapsulation to send to the
 * holder of the private key, and the shared secret.
 */
public interface PQCKEMSecret extends SecretKey {

    byte[] getEncapsulation();

    byte[] getSecret();
}
