package com.esri.commons.web.data;

import java.util.Base64;

/**
 * Standard Base64 of bytes; Cryptographer makes the result safe for URLs itself.
 */
public final class CryptoBase64 {

  private CryptoBase64() {
  }

  public static byte[] encode(byte[] data) {
    return Base64.getEncoder().encode(data);
  }

  public static byte[] decode(byte[] data) {
    return Base64.getDecoder().decode(data);
  }
}
