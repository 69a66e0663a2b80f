/*
 * Checks CryptoManager's AES and RSA helpers against the JDK's Cipher, so that both sides of the
 * wire format must agree. The manager is a singleton that keeps a session key once setAESKey is
 * called. tearDown therefore removes it after every test, and the next test's field initializer
 * gets a fresh instance.
 */
package com.lansabex.emm.rs.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Test;

public class CryptoManagerTest {
    /**
     * JUnit builds a new test object for each test, so this initializer runs before every test,
     * and tearDown drops the instance afterwards.
     */
    private final CryptoManager cm = CryptoManager.getInstance();

    @After
    public void tearDown() {
        cm.removeInstance();
    }

    /**
     * A fixed 32-byte (AES-256) key whose byte i is i*7+1, so byte 0 is 1 and byte 1 is 8. This
     * keeps every run reproducible.
     */
    private static byte[] key() {
        byte[] key = new byte[32];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) (i * 7 + 1);
        }
        return key;
    }

    @Test
    public void aesRoundTripWithKeyPrefixAsIv() throws Exception {
        byte[] key = key();
        byte[] iv = cm.getAESIV(key);
        // getAESIV returns the key's first 16 bytes, which is exactly what the peer cipher below
        // uses as its IV.
        assertArrayEquals(Arrays.copyOf(key, 16), iv);
        String json = "{\"CODE\":\"2007\"}";
        byte[] enc = cm.aesEncode(json, key, iv, CryptoManager.PKCS5Padding, "UTF-8");

        // the relay's side: plain AES/CBC/PKCS5 with IV = key[0..16]
        Cipher peer = Cipher.getInstance("AES/CBC/PKCS5Padding");
        peer.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key, 0, 16));
        assertEquals(json, new String(peer.doFinal(enc), StandardCharsets.UTF_8));
        assertEquals(json, new String(cm.aesDecode(enc, key, iv, CryptoManager.PKCS5Padding), StandardCharsets.UTF_8));
    }

    @Test
    public void fileRoundTripWithSessionKey() throws Exception {
        cm.setAESKey(key());
        File plain = File.createTempFile("plain", ".bin");
        File enc = File.createTempFile("enc", ".bin");
        File out = File.createTempFile("out", ".bin");
        byte[] data = new byte[5000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        Files.write(plain.toPath(), data);
        // encryptFile returns a stream of ciphertext made with the key from setAESKey. Its bytes
        // are copied into the temp file so that decryptFile can read them back from a path.
        Files.write(enc.toPath(), cm.encryptFile(plain).readAllBytes());
        // PKCS5 pads 5000 bytes up to the next multiple of 16: 5000 = 312*16 + 8, which gives
        // 313*16 = 5008. The output therefore holds only ciphertext, with no IV or header in
        // front.
        assertEquals(5008, enc.length());
        cm.decryptFile(enc.getPath(), out.getPath());
        assertArrayEquals(data, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void rsaDecodeWithGeneratedPair() throws Exception {
        // getPublicKey yields X.509-encoded bytes of the manager's own key pair, so encrypting
        // with it here produces data that only decodeRSA can open.
        X509EncodedKeySpec spec = new X509EncodedKeySpec(cm.getPublicKey());
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(spec));
        String json = "{\"AESKEY\":\"c2Vzc2lvbg==\"}";
        assertEquals(json, cm.decodeRSA(rsa.doFinal(json.getBytes(StandardCharsets.UTF_8))));
        // 256 zero bytes do not form a valid PKCS#1 block; the test expects decodeRSA to return
        // null instead of throwing.
        assertNull(cm.decodeRSA(new byte[256]));
    }
}
