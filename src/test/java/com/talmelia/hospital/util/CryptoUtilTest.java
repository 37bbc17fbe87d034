/*
 * Checks both modes of CryptoUtil. With true it uses the fixed local key, and the test decrypts
 * its output with the JDK to show AES/CBC with PKCS5 padding, the key reused as IV and lowercase
 * hex output. With false it uses the session key and IV in the native store, which are set per
 * test and wiped after each one.
 */
package com.talmelia.hospital.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The two keys of CryptoUtil: the local one (true) and the session one in the native store (false). */
@RunWith(RobolectricTestRunner.class)
public class CryptoUtilTest {

    /** The project's local key, shared by KeyStore.c and the stand-in service (key and IV alike). */
    private static final String LOCAL_KEY = "5a3c9e17b2d4f6081a2b3c4d5e6f7081";

    /**
     * Wipes the session key and IV so that no test starts with values set by another; the local
     * key is untouched.
     */
    @After
    public void clearSession() {
        JniUtil.PutServerAESkey(null, null);
        JniUtil.PutServerAESiv(null, null);
    }

    @Test
    public void localKeyRoundTripIsAesCbcWithKeyAsIvInLowerHex() throws Exception {
        String text = "张明 10000001";
        String sealed = CryptoUtil.encryptString(text, true);
        // Lowercase hex in whole 32-character groups, one group per 16-byte AES block; passing
        // sealed as the assert message shows it on failure.
        assertTrue(sealed, sealed.matches("([0-9a-f]{32})+"));
        assertEquals(text, CryptoUtil.decryptString(sealed, true));

        // what the service opens with the same key
        byte[] key = HexFormat.of().parseHex(LOCAL_KEY);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
        // Decrypting the hex with the JDK gives back the original UTF-8 text, which ties
        // CryptoUtil's output to a standard cipher setup.
        assertEquals(text, new String(cipher.doFinal(HexFormat.of().parseHex(sealed)), StandardCharsets.UTF_8));
    }

    @Test
    public void sessionKeyRoundTripUsesTheKeyInTheNativeStore() {
        JniUtil.PutServerAESkey(null, "00112233445566778899aabbccddeeff");
        JniUtil.PutServerAESiv(null, "ffeeddccbbaa99887766554433221100");
        String sealed = CryptoUtil.encryptString("10000001", false);
        assertEquals("10000001", CryptoUtil.decryptString(sealed, false));
        // The session and local keys give different ciphertext for the same text.
        assertNotEquals(CryptoUtil.encryptString("10000001", true), sealed);

        // Only the key changes, the IV stays, and decryption must then give something other than
        // the text, which shows the stored key is read at each call.
        JniUtil.PutServerAESkey(null, "0fabf4db4fc9e28984e52b5d08b5f9df");
        assertNotEquals("10000001", CryptoUtil.decryptString(sealed, false));
    }
}
