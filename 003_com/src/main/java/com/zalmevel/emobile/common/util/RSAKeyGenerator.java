package com.zalmevel.emobile.common.util;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * Makes a new 2048-bit RSA key pair; the keys are given as Base64 of their PKCS#8 and X.509 encodings.
 */
public class RSAKeyGenerator {

    private final KeyPair keyPair;

    /**
     * Throws only if the runtime has no RSA provider, which standard Java always has.
     */
    public RSAKeyGenerator() throws NoSuchAlgorithmException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // One pair per instance; both getters give halves of the same pair.
        keyPair = generator.generateKeyPair();
    }

    public String getPrivateKeyString() {
        return Base64.getEncoder().encodeToString(keyPair.getPrivate().getEncoded());
    }

    public String getPublicKeyString() {
        return Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
    }
}
