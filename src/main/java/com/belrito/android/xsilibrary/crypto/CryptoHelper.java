/*
 * Encrypts and decrypts strings and serialized objects per user, combining an RSA key pair kept in
 * AndroidKeyStore under "rsa_key_" plus the sanitized user with AES-CBC keys derived by PBKDF2.
 * The RSA key wraps two per-user files in app-private storage, a random secret and a stored IV,
 * which deriveAesKey and loadOrCreateIv create on first use and RSA-decrypt afterwards. The
 * OrEmpty wrappers log any exception and return an empty string, while decryptAesOrThrow logs and
 * rethrows. decryptPayload instead unwraps an AES key delivered RSA-encrypted under the fixed user
 * "initial".
 */
package com.belrito.android.xsilibrary.crypto;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.security.KeyPairGeneratorSpec;
import android.text.TextUtils;
import android.util.Base64;

import com.belrito.android.log.AppLogger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SealedObject;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

public class CryptoHelper {

    /**
     * Separates the base64 IV from the ciphertext in encryptAes output. The URL-safe base64
     * alphabet never produces "]", so a well-formed value contains it exactly once.
     */
    private static String DELIMITER = "]";

    /**
     * An empty result signals failure, because RSA ciphertext is never empty, even for null or
     * empty plaintext. The key pair is generated if it does not exist yet.
     */
    public static String encryptRsaOrEmpty(Context ctx, String user, String plainText) {
        try {
            return encryptRsa(ctx, user, plainText);
        } catch (Exception e) {
            AppLogger.logException("CryptoError", "", e);
            return "";
        }
    }

    /**
     * Unlike encryption, an empty result is ambiguous here: encrypted empty text also decrypts to
     * "". A missing key pair is reported as "" because decryption never creates one.
     */
    public static String decryptRsaOrEmpty(String user, String encryptedText) {
        try {
            return decryptRsa(user, encryptedText);
        } catch (Exception e) {
            AppLogger.logException("CryptoError", "", e);
            return "";
        }
    }

    public static String encryptAesOrEmpty(Context ctx, String user, String plainText) {
        try {
            return encryptAes(ctx, user, plainText);
        } catch (Exception e) {
            AppLogger.logException("CryptoError", "", e);
            return "";
        }
    }

    /**
     * The original exception is wrapped in a plain Exception, so callers must use getCause to tell
     * a format error from a key or padding failure.
     */
    public static String decryptAesOrThrow(Context ctx, String user, String encryptedText) throws Exception {
        try {
            return decryptAes(ctx, user, encryptedText);
        } catch (Exception e) {
            AppLogger.logException("CryptoError", "", e);
            throw new Exception(e);
        }
    }

    /**
     * Encrypts the object twice with the same key and stored IV. SealedObject encrypts the
     * serialized object, and the resulting SealedObject is then serialized through a
     * CipherOutputStream. readSealedObject undoes both layers in reverse order. Failures are only
     * logged; the caller gets no signal.
     */
    public static void writeSealedObject(Context ctx, String user, Serializable object, OutputStream ostream) {
        user = sanitizeUser(user);
        try {
            // Device serial, ANDROID_ID, sanitized user and Build.USER concatenated. The result is
            // both the PBKDF2 salt and the fallback password in deriveAesKey, so it must be built
            // identically in every method, or data written by one cannot be read by another.
            String androidSpecific = deviceSerial() +
                    Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID) +
                    user +
                    Build.USER;

            SecretKey key = deriveAesKey(ctx, user, androidSpecific);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Uses the stored per-user IV rather than a fresh one because this stream format
            // carries no IV; readSealedObject fetches the same one.
            IvParameterSpec ivParams = loadOrCreateIv(ctx, user, cipher);

            cipher.init(Cipher.ENCRYPT_MODE, key, ivParams);

            // The SealedObject constructor completes a doFinal, which leaves the cipher
            // initialized with the same key and IV, ready for the outer stream layer.
            SealedObject sealedObject = new SealedObject(object, cipher);

            CipherOutputStream cos = new CipherOutputStream(ostream, cipher);

            ObjectOutputStream outputStream;
            outputStream = new ObjectOutputStream(cos);
            outputStream.writeObject(sealedObject);
            // Closing the object stream closes the CipherOutputStream, which writes the final
            // padded block and closes ostream as well.
            outputStream.close();
        } catch (Exception e) {
            AppLogger.logException("CryptoError", "", e);
        }
    }

    /**
     * Strips the outer cipher-stream layer, deserializes the SealedObject, then decrypts the inner
     * layer with the same cipher. Returns null on any failure, such as a different device-derived
     * key, a missing IV or unrelated stream content.
     */
    public static Object readSealedObject(Context ctx, String user, InputStream istream) {
        user = sanitizeUser(user);
        Object object;
        try {
            String androidSpecific = deviceSerial() +
                    Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID) +
                    user +
                    Build.USER;

            SecretKey key = deriveAesKey(ctx, user, androidSpecific);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec ivParams = loadOrCreateIv(ctx, user, cipher);

            cipher.init(Cipher.DECRYPT_MODE, key, ivParams);

            CipherInputStream cipherInputStream = new CipherInputStream(istream, cipher);
            ObjectInputStream inputStream = new ObjectInputStream(cipherInputStream);
            SealedObject sealedObject = (SealedObject) inputStream.readObject();
            inputStream.close();
            cipherInputStream.close();

            // The cipher is still initialized for decryption with the key and IV that encrypted
            // the inner layer, so getObject can reuse it directly.
            object = sealedObject.getObject(cipher);
        } catch (Exception e) {
            AppLogger.logException("CryptoError", "", e);
            object = null;
        }
        return object;
    }

    /**
     * The same lookup-or-generate step as encryptRsa. An existing entry is cast to
     * PrivateKeyEntry, so an alias holding another entry type throws ClassCastException.
     */
    public static PublicKey getOrCreatePublicKey(Context ctx, String user) throws Exception {
        String alias = "rsa_key_" + sanitizeUser(user);

        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);

        KeyStore.Entry keyEntry = keyStore.getEntry(alias, null);

        PublicKey publicKey = null;

        if (keyEntry != null) {
            publicKey = ((KeyStore.PrivateKeyEntry) keyEntry).getCertificate().getPublicKey();
        }

        if (publicKey == null) {
            KeyPair newKeys = generateKeyPair(ctx, alias);
            publicKey = newKeys.getPublic();
        }

        return publicKey;
    }

    /**
     * aesEncryptedKey is URL-safe base64 RSA ciphertext of raw AES key bytes. The decrypted key
     * must be 16, 24 or 32 bytes long, or cipher.init throws. iv must decode to 16 bytes.
     */
    public static String decryptPayload(String aesEncryptedKey, String iv, String encryptedText) throws Exception {

        // decryptRsaBytes never creates keys, so the pair under rsa_key_initial must already
        // exist, for example from getOrCreatePublicKey(ctx, "initial").
        String user = "initial";
        byte[] aesDecryptedKey = decryptRsaBytes(user, aesEncryptedKey);


        SecretKey key = new SecretKeySpec(aesDecryptedKey, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        IvParameterSpec ivParams = new IvParameterSpec(base64Decode(iv));

        byte[] bs = encryptedText != null ? base64Decode(encryptedText) : new byte[0];

        cipher.init(Cipher.DECRYPT_MODE, key, ivParams);

        byte[] plaintext = cipher.doFinal(bs);

        return new String(plaintext, "UTF-8");
    }

    /**
     * URL-safe alphabet without line breaks, with padding kept; base64Decode uses the same
     * alphabet, so values round-trip. The declared exception cannot occur, since every Java
     * platform supports UTF-8.
     */
    public static String base64Encode(byte[] bytes) throws UnsupportedEncodingException {
        return new String(Base64.encode(bytes, android.util.Base64.NO_WRAP | android.util.Base64.URL_SAFE), "utf-8");
    }

    public static byte[] base64Decode(String base64) {
        return Base64.decode(base64, android.util.Base64.URL_SAFE);
    }

    /**
     * PKCS#1 v1.5 padding with a 2048-bit key limits the input to 245 bytes (256 minus 11); longer
     * input makes doFinal throw. The callers here stay well under that: the stored IV is 24 base64
     * characters, and the 32-byte random secret as a String is at most 96 UTF-8 bytes.
     */
    private static String encryptRsa(Context ctx, String user, String plainText) throws Exception {

        String alias = "rsa_key_" + sanitizeUser(user);

        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);

        KeyStore.Entry keyEntry = keyStore.getEntry(alias, null);

        PublicKey publicKey = null;

        if (keyEntry != null) {
            publicKey = ((KeyStore.PrivateKeyEntry) keyEntry).getCertificate().getPublicKey();
        }

        if (publicKey == null) {
            KeyPair newKeys = generateKeyPair(ctx, alias);
            publicKey = newKeys.getPublic();
        }

        // A null plainText encrypts zero bytes, so it later decrypts to "" rather than null.
        byte[] bs = plainText != null ? plainText.getBytes("utf-8") : new byte[0];
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);

        byte[] cipherData = cipher.doFinal(bs);

        return base64Encode(cipherData);
    }

    private static String decryptRsa(String user, String encryptedText) throws Exception {
        byte[] cipherData = decryptRsaBytes(user, encryptedText);
        return new String(cipherData, "utf-8");
    }

    /**
     * Only reads an existing key pair; unlike encryptRsa it never generates one.
     */
    private static byte[] decryptRsaBytes(String user, String encryptedText ) throws Exception {
        String alias = "rsa_key_" + sanitizeUser(user);

        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        KeyStore.Entry keyEntry = keyStore.getEntry(alias, null);

        PrivateKey privateKey = ((KeyStore.PrivateKeyEntry) keyEntry).getPrivateKey();

        byte[] bs = encryptedText != null ? base64Decode(encryptedText) : new byte[0];
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);

        return cipher.doFinal(bs);
    }

    /**
     * Generates a 2048-bit RSA pair inside AndroidKeyStore, which persists it under alias for
     * later getEntry calls. The self-signed certificate has serial 1, a subject built from alias
     * and package name, and a validity of 100 years from now.
     */
    private static KeyPair generateKeyPair(Context ctx, String alias) throws Exception {

        Calendar notBefore = Calendar.getInstance();
        Calendar notAfter = Calendar.getInstance();
        notAfter.add(Calendar.YEAR, 100);

        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(ctx)
                .setAlias(alias)
                .setKeySize(2048)
                .setSubject(new X500Principal(
                        String.format("CN=%s, OU=%s", alias, ctx.getPackageName())))
                .setSerialNumber(BigInteger.ONE)
                .setStartDate(notBefore.getTime())
                .setEndDate(notAfter.getTime())
                .build();

        KeyPairGenerator kpGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        kpGenerator.initialize(spec);

        KeyPair kp = kpGenerator.generateKeyPair();

        return kp;
    }

    /**
     * Every value gets a fresh IV, prepended to the output; decryptAes still reads values written
     * without a prefix under the stored IV.
     */
    private static String encryptAes(Context ctx, String user, String plainText) throws Exception {
        user = sanitizeUser(user);
        // Must match the string built in decryptAes exactly; see writeSealedObject.
        String androidSpecific = deviceSerial() +
                Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID) +
                user +
                Build.USER;

        SecretKey key = deriveAesKey(ctx, user, androidSpecific);

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // AES has a 16-byte block, so the IV is 16 bytes.
        byte[] iv = new byte[cipher.getBlockSize()];
        SecureRandom rnd = new SecureRandom();
        rnd.nextBytes(iv);
        IvParameterSpec ivParams = new IvParameterSpec(iv);

        cipher.init(Cipher.ENCRYPT_MODE, key, ivParams);

        byte[] bytes = plainText != null ? plainText.getBytes("utf-8") : new byte[0];

        byte[] cipherText = cipher.doFinal(bytes);

        // For example, "hello" pads to 16 bytes, so the result is 24 IV characters, the delimiter
        // and 24 ciphertext characters: 49 characters.
        return String.format("%s%s%s", base64Encode(iv), DELIMITER, base64Encode(cipherText));

    }

    /**
     * Accepts both the delimited form and older undelimited values. A wrong key or corrupt data
     * typically fails at doFinal with a padding error.
     */
    private static String decryptAes(Context ctx, String user, String encryptedText) throws Exception {
        user = sanitizeUser(user);
        String androidSpecific = deviceSerial() +
                Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID) +
                user +
                Build.USER;

        SecretKey key = deriveAesKey(ctx, user, androidSpecific);

        String text = encryptedText;

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The delimited form carries its own IV; only a value without it was written under the
        // stored IV.
        IvParameterSpec ivParams = encryptedText.contains(DELIMITER) ? null : loadOrCreateIv(ctx, user, cipher);

        // Also taken when an undelimited value's stored IV could not be loaded. loadOrCreateIv
        // then returns null, split yields one field, and the length check throws.
        if (ivParams == null) {

            // "a]b" gives two fields; "a]b]c" gives three and "abc]" gives one, because split
            // drops trailing empty fields, so both are rejected.
            String[] fields = encryptedText.split(DELIMITER);

            if (fields.length != 2) {
                throw new IllegalArgumentException("Invalid encypted text format");
            }

            byte[] iv = base64Decode(fields[0]);
            text = fields[1];
            ivParams = new IvParameterSpec(iv);
        }

        // Checks encryptedText, not text; a null input has already thrown in the check above.
        byte[] bs = encryptedText != null ? base64Decode(text) : new byte[0];

        cipher.init(Cipher.DECRYPT_MODE, key, ivParams);

        byte[] plaintext = cipher.doFinal(bs);

        return new String(plaintext, "utf-8");
    }

    // Uses an RSA-protected random key stored per user; falls back to the device-specific string on failure
    private static SecretKeySpec deriveAesKey(Context ctx, String user, String androidSpecific) throws Exception {
        // Sanitizing again changes nothing, since removing the characters twice gives the same
        // result as once.
        user = sanitizeUser(user);

        String key = "";
        FileOutputStream fos = null;

        try {
            StringBuilder fileContent = new StringBuilder();
            FileInputStream fis = null;

            try {

                // The file name is the sanitized user followed directly by the suffix. "a+b" and
                // "ab" therefore share "absecure_random_key".
                fis = ctx.openFileInput(user + "secure_random_key");

                byte[] buffer = new byte[1024];

                int size;

                while ((size = fis.read(buffer)) != -1) {
                    // The content is base64 ASCII, so splitting it into 1024-byte chunks cannot
                    // cut a character in half.
                    fileContent.append(new String(buffer, 0, size));
                    buffer = new byte[1024];
                }

                fis.close();

            }catch (FileNotFoundException e) {
                if(fis != null) try {fis.close();}catch(Exception ex){}
            }catch(IOException e1){
                if(fis != null) try {fis.close();}catch(Exception ex){}
            }finally {
                if(fis != null) try {fis.close();}catch(Exception e2){}
            }

            // A missing file leaves this empty, which leads to generating and storing a new secret
            // below.
            String encryptedText = fileContent.toString();

            if (TextUtils.isEmpty(encryptedText)) {

                SecureRandom random = new SecureRandom();
                byte[] output = new byte[32];
                random.nextBytes(output);

                // The random bytes become a String that is RSA-encrypted as UTF-8. Its UTF-8 round
                // trip through encryptRsa and decryptRsa returns the same String, so later runs
                // derive the same key.
                String newKey = new String(output);

                String encryptedKey = encryptRsa(ctx, user, newKey);

                // MODE_PRIVATE replaces any existing file with the new secret.
                fos = ctx.openFileOutput(user + "secure_random_key", Context.MODE_PRIVATE);

                fos.write(encryptedKey.getBytes("utf-8"));

                key = newKey;
            } else {
                key = decryptRsa(user, encryptedText);
            }
        } catch (Exception e) {
            AppLogger.logException("CryptoError", "", e);
            // The fallback password differs from the stored secret, so values encrypted in one
            // mode cannot be decrypted in the other.
            key = androidSpecific;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }
        }

        SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");

        KeySpec keySpec = new PBEKeySpec(key.toCharArray(), androidSpecific.getBytes("utf-8"), 1000, 256);

        SecretKey secretKey = secretKeyFactory.generateSecret(keySpec);

        return new SecretKeySpec(secretKey.getEncoded(), "AES");
    }

    /**
     * Keeps one IV per user in the file user + "secure_aes_iv", stored as an RSA-encrypted base64
     * string, and returns the same IV on every call after the first. Any failure returns null and,
     * unlike deriveAesKey, logs nothing.
     */
    private static IvParameterSpec loadOrCreateIv(Context ctx, String user, Cipher cipher) throws Exception {
        user = sanitizeUser(user);
        // These random bytes are replaced on both success paths, and failure returns null, so this
        // first value is never returned.
        byte[] iv = new byte[cipher.getBlockSize()];
        SecureRandom rnd = new SecureRandom();
        rnd.nextBytes(iv);

        // True whenever an IV is available, whether it was just created or loaded.
        boolean isGenerated;

        FileOutputStream fos = null;

        try {
            StringBuilder fileContent = new StringBuilder();

            FileInputStream fis = null;

            try {

                fis = ctx.openFileInput(user + "secure_aes_iv");

                byte[] buffer = new byte[1024];

                int size;

                while ((size = fis.read(buffer)) != -1) {
                    fileContent.append(new String(buffer, 0, size));
                    buffer = new byte[1024];
                }

            }catch (FileNotFoundException e) {
            }catch(IOException e1){
            }finally {
                if(fis != null) try {fis.close();}catch(Exception e2){}
            }

            String encryptedText = fileContent.toString();

            if (TextUtils.isEmpty(encryptedText)) {

                SecureRandom random = new SecureRandom();
                // Refills the same array with random bytes before they are stored.
                random.nextBytes(iv);

                String ivString = base64Encode(iv);

                String encryptedKey = encryptRsa(ctx, user, ivString);

                fos = ctx.openFileOutput(user + "secure_aes_iv", Context.MODE_PRIVATE);

                fos.write(encryptedKey.getBytes("utf-8"));

                isGenerated = true;
            } else {
                String ivString = decryptRsa(user, encryptedText);
                // The IV's length comes from the stored string; a 16-byte IV was stored as 24
                // characters.
                iv = base64Decode(ivString);
                isGenerated = true;
            }
        } catch (Exception e) {
            // Covers RSA key problems, storage errors and malformed stored values alike.
            isGenerated = false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }
        }

        return isGenerated ? new IvParameterSpec(iv) : null;
    }

    /**
     * The removed characters are those that need escaping in an X.500 name, and the alias built
     * from the user goes into the CN of the generated certificate. A null user throws
     * NullPointerException here, before any cryptography runs.
     */
    private static String sanitizeUser(String user) {
        return user.replace("+", "")
                .replace("#", "")
                .replace(",", "")
                .replace("\"", "")
                .replace("\\", "")
                .replace(">", "")
                .replace("<", "")
                .replace(";", "");
    }

    /**
     * From API 26 the serial comes from Build.getSerial, which can throw without phone-state
     * permission; the serial is then taken as Build.UNKNOWN.
     */
    private static String deviceSerial() {
        // The serial feeds androidSpecific, so if phone-state permission changes between runs, the
        // salt and every derived key change with it.
        try {
            return (Build.VERSION.SDK_INT >= 26) ? Build.getSerial() : Build.SERIAL;
        } catch (SecurityException e) {
            return Build.UNKNOWN;
        }
    }
}
