/*
 * Registers the provider, lists its services, then drives each service once through the standard
 * JCA factories and prints the results. It covers a ChaCha20 key and its serialized copy,
 * ChaCha20, CCM, PBE and PBES2 parameters, password keys, PKCS#5 derived keys compared with the
 * JDK's PBKDF2, and an ML-KEM exchange between two BouncyCastle key pairs. Most lookups pass the
 * provider object itself, so they reach its services whatever its place in the provider list. The
 * PBES2 check also needs the SunJCE provider.
 */
import com.ibm.crypto.plus.provider.IBMJCEPlus;
import com.ibm.crypto.plus.provider.PBEKey;
import com.ibm.crypto.plus.provider.PKCS5DerivedKeySpec;
import com.ibm.crypto.plus.provider.PKCS5KeySpec;
import com.ibm.crypto.plus.provider.PQCKEMSecretImpl;
import com.ibm.crypto.plus.provider.PQCPrivateKey;
import com.ibm.crypto.plus.provider.PQCPublicKey;

import ibm.security.internal.interfaces.PQCKEMSecret;
import ibm.security.internal.spec.CCMParameterSpec;
import ibm.security.internal.spec.ChaCha20ParameterSpec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jcajce.spec.MLKEMParameterSpec;

/**
 * Registers the provider and runs each of its jobs once.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // start the provider
        IBMJCEPlus provider = new IBMJCEPlus();
        // addProvider places the provider last in preference order, so a lookup below that names
        // no provider, such as the PBKDF2 one, is served by the installed providers in that order.
        Security.addProvider(provider);
        for (Provider.Service service : provider.getServices()) {
            System.out.println("" + service.getType() + " " + service.getAlgorithm());
        }

        // a ChaCha20 key, serialized and read back
        KeyGenerator generator = KeyGenerator.getInstance("ChaCha20", provider);
        // ChaCha20 keys are 256 bits and the tests show 128 is refused, so the next print reports
        // 32 bytes.
        generator.init(256);
        SecretKey key = generator.generateKey();
        System.out.println("ChaCha20 key of " + key.getEncoded().length + " bytes");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the ObjectOutputStream when this block ends flushes it, so toByteArray below
        // sees the whole stream.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(key);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            System.out.println("key read back equal: " + key.equals(in.readObject()));
        }

        // ChaCha20 parameters
        AlgorithmParameters chacha = AlgorithmParameters.getInstance("ChaCha20", provider);
        // A 12-byte nonce with block counter 1. The tests show that an 11-byte nonce is refused
        // and that getEncoded throws for these parameters, so only a message is printed.
        chacha.init(new ChaCha20ParameterSpec(new byte[12], 1));
        System.out.println("ChaCha20 parameters initialised");

        // CCM parameters
        AlgorithmParameterGenerator ccm = AlgorithmParameterGenerator.getInstance("CCM", provider);
        // Tag length of 128 bits and a 13-byte nonce; the print is the toString of the generated
        // AlgorithmParameters.
        ccm.init(new CCMParameterSpec(128, new byte[13]));
        System.out.println("CCM parameters: " + ccm.generateParameters());

        // PBE parameters
        AlgorithmParameters pbe = AlgorithmParameters.getInstance("PBE", provider);
        pbe.init(new PBEParameterSpec("saltsalt".getBytes("US-ASCII"), 1000));
        AlgorithmParameters pbeBack = AlgorithmParameters.getInstance("PBE", provider);
        // Decoding pbe's encoding in a second instance checks that encoding and decoding agree for
        // an 8-byte salt and 1000 iterations.
        pbeBack.init(pbe.getEncoded());
        System.out.print("PBE parameters read back:\n" + pbeBack);

        // PBES2 parameters as the JDK's own provider writes them
        AlgorithmParameters jdk = AlgorithmParameters.getInstance("PBEWithHmacSHA256AndAES_256", "SunJCE");
        // SunJCE writes a 16-byte salt, 4096 iterations and a 16-byte IV. The PBES2 instance must
        // parse that encoding and, for the comparison to print true, write back the same bytes.
        jdk.init(new PBEParameterSpec(new byte[16], 4096, new IvParameterSpec(new byte[16])));
        AlgorithmParameters pbes2 = AlgorithmParameters.getInstance("PBES2", provider);
        pbes2.init(jdk.getEncoded());
        PBEParameterSpec pbes2Spec = pbes2.getParameterSpec(PBEParameterSpec.class);
        System.out.println("PBES2 count " + pbes2Spec.getIterationCount() + ", encoding the JDK's: "
                + Arrays.equals(jdk.getEncoded(), pbes2.getEncoded()));

        // PBE keys
        PBEKey pbeKey = new PBEKey(new PBEKeySpec("password".toCharArray()), "PBE");
        // A PBEKey encodes the password as its ASCII bytes, so this prints the password itself.
        System.out.println("PBE key: " + new String(pbeKey.getEncoded(), "US-ASCII"));

        // PKCS#5 password keys
        SecretKeyFactory pkcs5 = SecretKeyFactory.getInstance("PKCS5Key", provider);
        SecretKey pkcs5Key = pkcs5.generateSecret(new PKCS5KeySpec("password".toCharArray(), "AES"));
        // getKeySpec decodes the key's encoding back into password and algorithm name, so this
        // prints "password AES".
        PKCS5KeySpec pkcs5Spec = (PKCS5KeySpec) pkcs5.getKeySpec(pkcs5Key, PKCS5KeySpec.class);
        System.out.println("PKCS5Key spec back: " + new String(pkcs5Spec.getPassword()) + " "
                + pkcs5Spec.getAlgorithm());

        // PKCS#5 derived keys
        SecretKeyFactory derived = SecretKeyFactory.getInstance("PKCS5DerivedKey", provider);
        // Key length is in bytes here but in bits in the JDK spec below. 32 bytes is 256 bits, so
        // both derive the same length from the same password, salt and 1000 iterations.
        SecretKey derivedKey = derived.generateSecret(new PKCS5DerivedKeySpec("password".toCharArray(),
                "saltsalt".getBytes("US-ASCII"), 1000, 32, "HmacSHA256"));
        SecretKey jdkKey = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(
                new PBEKeySpec("password".toCharArray(), "saltsalt".getBytes("US-ASCII"), 1000, 256));
        System.out.println("derived key equals the JDK's PBKDF2: "
                + Arrays.equals(derivedKey.getEncoded(), jdkKey.getEncoded()));

        // ML-KEM through KeyAgreement, keys made by BouncyCastle
        KeyPairGenerator mlkem = KeyPairGenerator.getInstance("ML-KEM", new BouncyCastleProvider());
        mlkem.initialize(MLKEMParameterSpec.ml_kem_768);
        KeyPair sender = mlkem.generateKeyPair();
        KeyPair receiver = mlkem.generateKeyPair();
        // Each side initialises its agreement with its own private key. BouncyCastle's encodings
        // are re-read into this provider's key classes, whose parameter sets must match across the
        // exchange.
        KeyAgreement send = KeyAgreement.getInstance("ML-KEM", provider);
        send.init(new PQCPrivateKey(provider, sender.getPrivate().getEncoded()));
        PQCKEMSecret sent = (PQCKEMSecret) send.doPhase(
                new PQCPublicKey(provider, receiver.getPublic().getEncoded()), true);
        KeyAgreement receive = KeyAgreement.getInstance("ML-KEM", provider);
        receive.init(new PQCPrivateKey(provider, receiver.getPrivate().getEncoded()));
        // The receiver gets the encapsulation, 1088 bytes for ML-KEM-768, wrapped in a
        // SecretKeySpec and decapsulates it with its private key.
        PQCKEMSecret received = (PQCKEMSecret) receive.doPhase(
                new SecretKeySpec(sent.getEncapsulation(), "ML-KEM"), true);
        System.out.println("encapsulation of " + sent.getEncapsulation().length + " bytes, same secret: "
                + Arrays.equals(sent.getSecret(), received.getSecret()));

        // the KEM secret's encoding
        PQCKEMSecretImpl decoded = new PQCKEMSecretImpl(sent.getEncoded());
        System.out.println("KEM secret read back: "
                + Arrays.equals(decoded.getSecret(), sent.getSecret()));
    }
}
