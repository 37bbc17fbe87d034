/*
 * Encrypts and decrypts data with AES/CBC/PKCS7Padding from Bouncy Castle, passing ciphertext as
 * lowercase hex. encryptString and decryptString convert between UTF-8 text and hex, then delegate
 * to encrypt and decrypt. Those pick either the key and IV from ServerConfig or the values fetched
 * from the native JniUtil library when the class loads. Keys and IVs are held as hex and turned
 * into bytes with hexToBytes on every call. The string methods catch any Exception and return null
 * instead.
 */
package com.talmelia.hospital.util;

import com.talmelia.hospital.base.BaseActivity;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class CryptoUtil {
    private static JniUtil keyStore=new JniUtil();

    /**
     * Both values are read once during class initialization, from whatever context
     * BaseActivity.getAppContext() returns at that moment. Later changes are not seen.
     */
    private static String localKey=keyStore.LocalAESkey(BaseActivity.getAppContext());
    private static String localIv=keyStore.LocalAESkey(BaseActivity.getAppContext());

    /**
     * Returns null for null input or when encryption throws, for example when a key's hex does not
     * convert to bytes.
     */
    public static String encryptString(String strSource,boolean useLocalKey) {
        String resultStr = null;
        if (strSource != null) {
            try {
                resultStr = CryptoUtil.bytesToHex(CryptoUtil.encrypt(
                        strSource.getBytes("utf-8"), useLocalKey));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return resultStr;
    }

    /**
     * Expects hex produced by encryptString with the same useLocalKey value. Bad hex, a wrong key
     * or bad padding all give null.
     */
    public static String decryptString(String strSource, boolean useLocalKey) {
        String resultStr = null;
        if (strSource != null) {
            try {
                resultStr = new String(decrypt(
                        CryptoUtil.hexToBytes(strSource), useLocalKey), "utf-8");
            } catch (Exception e) {
                resultStr = null;
                e.printStackTrace();
            }
        }
        return resultStr;
    }

    /**
     * Returns null for null, empty or odd-length input. A non-hex pair throws
     * NumberFormatException from parseInt.
     */
    public static byte[] hexToBytes(String hexStr) {
        byte[] result = null;
        if (hexStr != null && hexStr.length() != 0 && hexStr.length() % 2 == 0) {
            result = new byte[hexStr.length() / 2];
            int i = 0, len = hexStr.length(), k = 0;
            int temp = -1;
            while (i < len) {
                String hexPair = hexStr.substring(i, i += 2);

                temp = Integer.parseInt(hexPair, 16);
                // For values above 127, ~temp + 1 equals -temp, so both branches store (byte)
                // temp, which wraps: "ff" gives 255 and then -1.
                if (temp > 127) {
                    result[k++] = (byte) -((~temp + 1));
                } else {
                    result[k++] = (byte) temp;
                }
            }
        }

        return result;
    }


    public static String bytesToHex(byte[] source) {
        StringBuffer hexBuffer = new StringBuffer(100);
        String hexString = "";
        String[] hexStrings = { "0", "1", "2", "3", "4", "5", "6", "7", "8",
                "9", "a", "b", "c", "d", "e", "f" };
        for (int i = 0; i < source.length; i++) {
            int temp = source[i];
            // Adding 256 maps a negative byte to 0..255 so that both digit lookups stay in range.
            // For example, -1 becomes 255, written ff, and 10 is written 0a.
            if (temp < 0) {
                temp += 256;
            }
            hexString = hexStrings[temp / 16] + hexStrings[temp % 16];
            hexBuffer.append(hexString);
        }

        return hexBuffer.toString();
    }

    public static byte[] encryptDefault(byte[] content)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {

        // A fresh ServerConfig is created for the key and again for the IV. If the key hex is null
        // or odd-length, hexToBytes returns null and the SecretKeySpec constructor throws
        // IllegalArgumentException.
        SecretKeySpec key = new SecretKeySpec(
                CryptoUtil.hexToBytes(new ServerConfig().aesKey), "AES");

        // The cipher below is bound to the provider instance passed to getInstance, so this global
        // registration is not what selects it.
        Security.addProvider(new BouncyCastleProvider());
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding",
                new BouncyCastleProvider());

        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(
                hexToBytes(new ServerConfig().aesIv)));

        return cipher.doFinal(content);
    }

    public static byte[] decryptDefault(byte[] content)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec key = new SecretKeySpec(
                CryptoUtil.hexToBytes(new ServerConfig().aesKey),
                "AES");

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding",
                new BouncyCastleProvider());
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(
                CryptoUtil.hexToBytes(new ServerConfig().aesIv)));

        return cipher.doFinal(content);
    }

    public static byte[] encrypt(byte[] content, boolean useLocalKey)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        byte[] result = null;
        // false selects the ServerConfig key and IV, and true uses the values loaded from the
        // native library.
        if (!useLocalKey) {
            result = encryptDefault(content);
        } else {
            SecretKeySpec key = new SecretKeySpec(
                    CryptoUtil.hexToBytes(localKey), "AES");

            Security.addProvider(new BouncyCastleProvider());
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding",
                    new BouncyCastleProvider());
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(CryptoUtil.hexToBytes(localIv)));

            result = cipher.doFinal(content);
        }

        return result;
    }

    public static byte[] decrypt(byte[] content, boolean useLocalKey)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        byte[] result = null;
        if (!useLocalKey) {
            // Mirrors encrypt: data must be decrypted with the same flag used to encrypt it, since
            // the flag decides where the key and IV come from.
            result = decryptDefault(content);
        } else {
            SecretKeySpec key = new SecretKeySpec(hexToBytes(localKey), "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding",
                    new BouncyCastleProvider());
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(
                    CryptoUtil.hexToBytes(localIv)));

            result = cipher.doFinal(content);
        }

        return result;
    }

}
