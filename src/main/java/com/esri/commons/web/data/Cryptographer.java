package com.esri.commons.web.data;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Cryptographer {

  private Cipher encryptCipher = null;
  private Cipher decryptCipher = null;
  private IvParameterSpec ivSpec = null;
  private SecretKeySpec key = null;
  byte[] initializationVector = null;

  public Cryptographer() throws SecurityException, UnsupportedEncodingException {
    this("DEFAULT_PASSWORD_PLACEHOLDER");
  }

  public Cryptographer(String password) throws SecurityException, UnsupportedEncodingException {
    byte[] pass = password.getBytes("UTF-8");
    init(pass);
  }

  private static final byte[] iv = {
    0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08,
    0x09, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f, 0x10
  };

  private void init(byte[] pass) throws SecurityException {
    // create cipher
    try {
      byte[] keyBytes = new byte[16];
      int len = pass.length;
      if (len > keyBytes.length) {
        len = keyBytes.length;
      }
      // fill with password.
      System.arraycopy(pass, 0, keyBytes, 0, len);

      ivSpec = new IvParameterSpec(iv, 0, iv.length);
      key = new SecretKeySpec(keyBytes, "AES");

      encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      encryptCipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);

      decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      decryptCipher.init(Cipher.DECRYPT_MODE, key, ivSpec);

    } catch (Exception e) {
      throw new SecurityException("Could not initialize Cryptographer: "
              + e.getMessage());
    }
  }

  public synchronized String encrypt(String stringToEncrypt) throws SecurityException {
    try {
      byte[] utf8 = stringToEncrypt.getBytes("UTF-8");
      // encrypt
      byte[] enc = encryptCipher.doFinal(utf8);
      // base64 encode
      byte[] ba = CryptoBase64.encode(enc);
      StringBuffer sb = new StringBuffer(ba.length);
      for (int i = 0; i < ba.length; i++) {
        sb.append((char) ba[i]);
      }

      //Morphing the encrypted string for supporting the Path info token. 
      // '+' and '/' are illegal chars for path info and are morphed with '-' and '_'
      String s = sb.toString();
      s = s.replace('+', '-').replace('/', '_').replace('=', '.');
      return s;

    } catch (Exception e) {
      // in case encryption fails, get rid of any partial state:
      try {
        encryptCipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
      } catch (Exception e1) {
        // ignore (might throw "Cipher not initialized" exception (just in case)
      }
      throw new SecurityException("Could not encrypt: " + e.getMessage());
    }
  }

  public synchronized String decrypt(String stringToDecrypt) throws SecurityException {
    try {
      if (stringToDecrypt == null) {
        throw new SecurityException("Decrypt string is null");
      }

      String s = stringToDecrypt.replace('_', '/').replace('-', '+').replace('.', '=');
      // base64 decode the string.
      byte[] dec = CryptoBase64.decode(s.getBytes("UTF-8"));
      // decrypt
      byte[] utf8 = decryptCipher.doFinal(dec);
      //returns the string built out of the above bytes. 
      return new String(utf8, "UTF8");

    } catch (Exception e) {
      // in case decryption fails, get rid of any partial state:
      try {
        decryptCipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
      } catch (Exception e1) {
        // ignore (might throw "Cipher not initialized" exception (just in case)
      }
      throw new SecurityException("Could not decrypt: " + e.getMessage());
    }
  }
}
