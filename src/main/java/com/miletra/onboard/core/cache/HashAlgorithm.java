/*
 * Lists the supported digest algorithms, each with the name used for its attribute and file
 * extension and its bit size; SHA-256 is the default.
 */
package com.miletra.onboard.core.cache;

public enum HashAlgorithm
{
  SHA256("SHA-256", "sha256", 256),
  MD5("MD5", "md5", 128);

  public static HashAlgorithm getDefault()
  {
    return SHA256;
  }

  private String algorithm;
  private String extension;
  private int bitSize;
  private String pattern;

  HashAlgorithm(final String algorithm, final String extension, final int bitSize)
  {
    this.algorithm = algorithm;
    this.extension = extension;
    this.bitSize = bitSize;
    // Each hex digit encodes 4 bits, so SHA256 requires exactly 64 lowercase hex characters and
    // MD5 requires 32; uppercase digits fail the pattern.
    this.pattern = "^[a-f0-9]{" + (bitSize / 4) + "}$";
  }

  public String getAlgorithm()
  {
    return this.algorithm;
  }

  public String getAttributeName()
  {
    return this.extension;
  }

  public String getExtension()
  {
    return this.extension;
  }

  public int getBitSize()
  {
    return this.bitSize;
  }

  public String getPattern()
  {
    return this.pattern;
  }
}
