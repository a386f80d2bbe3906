/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, using the caller's key
 * and the fixed VIPARA IV, and encodes the ciphertext as Base64 or as lowercase hex. It also gives
 * MD5 digests as 32 hex digits. Each checked failure is printed and turned into an empty string.
 * Decrypting needs the same key and the same isBase64 choice that were used to encrypt.
 */
package com.obvadex.sixbrowser.utils;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherUtils {

    /**
     * Its 16 bytes are the CBC IV for both directions. AES needs exactly 16, so a different length
     * makes cipher.init throw, and the result is then "".
     */
    public static final String VIPARA = "1269571569321021";
    public static final String bm = "utf-8";

    /**
     * Writes two lowercase hex digits per byte. Masking with 0xFF turns byte -1 into ff instead of
     * a sign-extended value, and the zero pad turns 5 into 05.
     */
    private static String byte2HexStr(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            String s = Integer.toHexString(b[i] & 0xFF);
            if (s.length() == 1) {
                sb.append("0");
            }
            sb.append(s.toLowerCase());
        }
        return sb.toString();
    }

    /**
     * Reverses byte2HexStr two characters at a time, e.g. "0aff" gives 0x0a and -1. A trailing odd
     * character is dropped.
     */
    private static byte[] str2ByteArray(String s) {
        int byteArrayLength = s.length() / 2;
        byte[] b = new byte[byteArrayLength];
        for (int i = 0; i < byteArrayLength; i++) {
            byte b0 = (byte) Integer.valueOf(s.substring(i * 2, i * 2 + 2), 16).intValue();
            b[i] = b0;
        }
        return b;
    }

    public static String aesEncrypt(String plainData
            , String enKey, boolean isBase64) {
        try {
            IvParameterSpec iv = new IvParameterSpec(VIPARA.getBytes());
            // The key bytes come from the default charset and must total 16, 24 or 32 for AES. Any
            // other length raises InvalidKeyException, which is caught and gives "".
            SecretKeySpec key = new SecretKeySpec(enKey.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            byte[] data = cipher.doFinal(plainData.getBytes(bm));
            // PKCS5 padding makes the output at least one 16-byte block, so a successful call
            // never returns "". The empty string therefore marks failure.
            return isBase64 ? Base64.encode(data) : byte2HexStr(data);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String aesDecrypt(String miData, String deKey, boolean isBase64) {
        try {
            byte[] byteMi;
            if (isBase64) {
                byteMi = Base64.decode(miData);
            } else {
                byteMi = str2ByteArray(miData);
            }
            byte[] data = null;
            IvParameterSpec iv = new IvParameterSpec(VIPARA.getBytes());
            SecretKeySpec key = new SecretKeySpec(deKey.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            // A wrong key or damaged data usually fails at doFinal with BadPaddingException and is
            // reported as "". A truly empty plaintext also decrypts to "".
            data = cipher.doFinal(byteMi);
            return new String(data, bm);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();

        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();

        } catch (BadPaddingException e) {
            e.printStackTrace();

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();

        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }

        return "";
    }

    public static String getMD5(String val) {
        String ret = "";
        try {
            MessageDigest e = MessageDigest.getInstance("MD5");
            e.update(val.getBytes());
            ret = (new BigInteger(1, e.digest())).toString(16);

            // BigInteger drops leading zero digits. A digest starting with byte 0x0a prints as 31
            // hex chars and gets one 0 prepended to reach 32.
            while (ret.length() < 32) {
                ret = "0" + ret;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }
}
