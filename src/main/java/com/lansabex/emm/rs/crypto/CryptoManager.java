/*
 * Keeps one shared instance that creates and holds an RSA-2048 key pair as encoded bytes, decrypts
 * RSA/ECB/PKCS1 data with the held private key, and runs AES/CBC with a key, IV and padding chosen
 * by the caller. The key pair is created on first need: getPublicKey, getPrivateKey and initRSAKey
 * call storeKeyPair when a half is null, and decodeRSA expects privateKey to have been filled that
 * way. The file helpers read the static AES key set by setAESKey and take the IV from its first 16
 * bytes, so setAESKey must come before encryptFile or decryptFile. clearKeys and removeInstance
 * drop all keys and the shared instance.
 */
package com.lansabex.emm.rs.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoManager
{
    private static final String logTag = "ERS_" + CryptoManager.class.getSimpleName();

    public static final String PKCS5Padding = "PKCS5Padding";
    public static final String ZeroBytePadding = "ZeroBytePadding";

    public static final int AES_BLOCK_SIZE = 32;

    /**
     * Filled by storeKeyPair with the public key's X.509 encoding and the private key's PKCS#8
     * encoding; decodeRSA parses the PKCS#8 form back into a key.
     */
    public byte[] publicKey = null;
    public byte[] privateKey = null;

    /**
     * Static, so one AES key is shared by every instance; clearKeys nulls it as well as the RSA
     * fields.
     */
    public static byte[] aesKey = null;

    public static CryptoManager sharedInstance = null;

    /**
     * Creates the instance on first call; after removeInstance the next call builds a fresh one
     * with no keys.
     */
    public static CryptoManager getInstance()
    {
        if (sharedInstance == null)
        {
            sharedInstance = new CryptoManager();
        }
        return sharedInstance;
    }

    public final void clearKeys()
    {
        publicKey = null;
        privateKey = null;
        aesKey = null;
    }

    /**
     * Decrypts with a new cipher on each call; the padding name is appended to the transformation,
     * so "PKCS5Padding" gives "AES/CBC/PKCS5Padding". A 16, 24 or 32 byte key selects AES-128, 192
     * or 256, and the IV must be 16 bytes.
     */
    public byte[] aesDecode(byte data[], byte key[], byte iv[], String padding)
            throws UnsupportedEncodingException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException,
            BadPaddingException {
        IvParameterSpec ivParameterspec = new IvParameterSpec(iv);
        SecretKeySpec secretkeyspec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/" + padding);
        {
            cipher.init(Cipher.DECRYPT_MODE, secretkeyspec, ivParameterspec);
            return cipher.doFinal(data);
        }
    }

    /**
     * Turns the text into bytes using the named charset, then encrypts them through the byte-array
     * overload.
     */
    public byte[] aesEncode(String input, byte key[], byte iv[], String padding, String codeset)
            throws UnsupportedEncodingException,
            NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException {
        return aesEncode(input.getBytes(codeset), key, iv,padding);
    }

    /**
     * Same setup as aesDecode but in encrypt mode; with PKCS5Padding a 20-byte input grows to 32
     * bytes of output.
     */
    public byte[] aesEncode(byte data[], byte key[], byte iv[], String padding)
            throws UnsupportedEncodingException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException,
            BadPaddingException {
        IvParameterSpec ivParameterspec = new IvParameterSpec(iv);
        SecretKeySpec secretkeyspec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/" + padding);
        {
            cipher.init(Cipher.ENCRYPT_MODE, secretkeyspec, ivParameterspec);
            return cipher.doFinal(data);
        }
    }

    /**
     * Creates a new 2048-bit RSA pair from a fresh SecureRandom and returns the encoded public key
     * at index 0 and the encoded private key at index 1.
     */
    public final byte[][] generateKeyPair() throws NoSuchAlgorithmException, InvalidKeyException, IllegalStateException, NoSuchProviderException,
            SignatureException, KeyStoreException, CertificateException, IOException
    {
        /**
         * KeyPair를 생성하도록 선언
         */
        byte[][] keyPair = new byte[2][];
        KeyPairGenerator kpGenerator = KeyPairGenerator.getInstance("RSA");
        kpGenerator.initialize(2048, new SecureRandom());
        KeyPair kPair = kpGenerator.genKeyPair();

        /**
         * 키페어 생성
         */
        PublicKey pubKey = kPair.getPublic();
        PrivateKey priKey = kPair.getPrivate();
        KeyFactory kFactory = KeyFactory.getInstance("RSA");
        try
        {
            RSAPublicKeySpec publicSpec = kFactory.getKeySpec(pubKey, RSAPublicKeySpec.class);
            RSAPrivateKeySpec privateSpec = kFactory.getKeySpec(priKey, RSAPrivateKeySpec.class);
        }
        catch (InvalidKeySpecException e)
        {
            e.printStackTrace();
        }
        keyPair[0] = pubKey.getEncoded();
        keyPair[1] = priKey.getEncoded();
        return keyPair;
    }


    /**
     * Replaces both key fields with a new pair; if any listed exception occurs it prints the trace
     * and leaves the fields as they were, so callers can still get null back.
     */
    public final void storeKeyPair()
    {
        try
        {
            byte[][] keyPair = generateKeyPair();
            publicKey = keyPair[0];
            privateKey =  keyPair[1];
        }
        catch (InvalidKeyException ike)
        {
            ike.printStackTrace();
        }
        catch (NoSuchAlgorithmException nsae)
        {
            nsae.printStackTrace();
        }
        catch (IllegalStateException ise)
        {
            ise.printStackTrace();
        }
        catch (NoSuchProviderException nspe)
        {
            nspe.printStackTrace();
        }
        catch (SignatureException se)
        {
            se.printStackTrace();
        }
        catch (KeyStoreException kse)
        {
            kse.printStackTrace();
        }
        catch (CertificateException cte)
        {
            cte.printStackTrace();
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
        }
    }

    /**
     * Rebuilds the private key from its PKCS#8 bytes and decrypts one RSA block; the plaintext
     * becomes a String in the platform default charset. Any caught failure, such as a wrong key
     * giving BadPaddingException or input longer than 256 bytes giving IllegalBlockSizeException,
     * returns null.
     */
    public String decodeRSA(byte[] cipherBytes)
    {
        String decryptText = null;
        try
        {
            PKCS8EncodedKeySpec privateKeySpecDecode = new PKCS8EncodedKeySpec(privateKey);

            KeyFactory keyFactoryPrivateKeyRSA = KeyFactory.getInstance("RSA");
            PrivateKey privateKeyRSA = keyFactoryPrivateKeyRSA.generatePrivate(privateKeySpecDecode);

            Cipher decryptCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            decryptCipher.init(Cipher.DECRYPT_MODE, privateKeyRSA);
            byte[] decrypted = decryptCipher.doFinal(cipherBytes);
            decryptText = new String(decrypted);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        return decryptText;
    }

    public void decryptFile(String encryptedFile, String decryptedFile) throws Exception {
        // IV is the first 16 bytes of the AES key
        byte[] key = CryptoManager.getInstance().getAESKey();
        byte[] iv = CryptoManager.getInstance().getAESIV(key);
        AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);
        SecretKeySpec aesKeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, aesKeySpec, paramSpec);

        // the streams close on every path; a final block that fails to decrypt or flush throws to the caller
        try (InputStream is = new FileInputStream(encryptedFile);
             OutputStream os = new FileOutputStream(decryptedFile);
             CipherOutputStream cos = new CipherOutputStream(os, cipher))
        {
            byte[] buf = new byte[1024];
            int l;
            // read returns -1 only at end of file, so a zero-length read loops again and writes
            // nothing; the padding of the last block is checked when the cipher stream closes.
            while ((l = is.read(buf)) >= 0)
                cos.write(buf, 0, l);
        }
    }

    /**
     * Returns a stream that encrypts the file as it is read; the caller owns it and must close it,
     * which also closes the file.
     */
    public CipherInputStream encryptFile(File decryptedFile) throws Exception
    {
        byte[] key = CryptoManager.getInstance().getAESKey();
        byte[] iv = CryptoManager.getInstance().getAESIV(key);
        AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);
        SecretKeySpec aesKeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, aesKeySpec, paramSpec);

        return new CipherInputStream(new FileInputStream(decryptedFile), cipher);
    }


    /**
     * Copies bytes 0 to 15 of the key; for a 32-byte key the IV is its first half, and a key
     * shorter than 16 bytes is padded with zero bytes by copyOfRange.
     */
    public byte[] getAESIV(byte[] key)
    {
        return Arrays.copyOfRange(key, 0, 16);
    }


    public byte[] getAESKey()
    {
        return aesKey;
    }

    /**
     * Creates the key pair on first use, so the public and private halves always come from the
     * same storeKeyPair call.
     */
    public byte[] getPrivateKey()
    {
        if(privateKey == null)
            storeKeyPair();
        return privateKey;
    }

    /**
     * Synchronized on the instance, like initRSAKey.
     */
    public synchronized byte[] getPublicKey()
    {
        if(publicKey == null)
            storeKeyPair();
        return publicKey;
    }
    /**
     * Creates a new pair if either half is missing, which replaces both fields.
     */
    public synchronized void initRSAKey()
    {
        if(privateKey==null || publicKey ==null)
            storeKeyPair();
    }

    /**
     * Clears this instance's keys and the static AES key, then drops the shared instance so that
     * getInstance builds a new one.
     */
    public void removeInstance()
    {
        clearKeys();
        if(sharedInstance != null)
        {
            sharedInstance = null;
        }
    }

    /**
     * Keeps the caller's array without copying; being static, it sets the key for every instance
     * and both file helpers.
     */
    public void setAESKey(byte[] key)
    {
        aesKey = key;
    }


}
