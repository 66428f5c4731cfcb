package org.teltarex.restcommon.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.junit.Test;
import org.teltarex.framework.common.exceptions.ConnectorException;

public class HashedPasswordTest {

    private static final String PREFIX = "{PBKDF2-HMAC-SHA256}10000$";

    @Test
    public void hashIsVerifiableWithItsSalt() throws Exception {
        String hashed = RESTCommonUtils.getHashedPassword("s3cret", "PBKDF2WithHmacSHA256");

        assertTrue(hashed, hashed.startsWith(PREFIX));
        byte[] hashPlusSalt = Base64.getDecoder().decode(hashed.substring(PREFIX.length()));
        assertEquals(64, hashPlusSalt.length);
        byte[] salt = Arrays.copyOfRange(hashPlusSalt, 32, 64);
        byte[] rederived = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec("s3cret".toCharArray(), salt, 10000, 256)).getEncoded();
        assertArrayEquals(rederived, Arrays.copyOfRange(hashPlusSalt, 0, 32));
        assertNotEquals("a new salt each time", hashed, RESTCommonUtils.getHashedPassword("s3cret", "PBKDF2WithHmacSHA256"));
    }

    @Test(expected = ConnectorException.class)
    public void anUnknownVariantRaisesConnectorException() {
        RESTCommonUtils.getHashedPassword("s3cret", "MD5");
    }
}
