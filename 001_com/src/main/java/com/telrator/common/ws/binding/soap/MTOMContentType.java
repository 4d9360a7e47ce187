package com.telrator.common.ws.binding.soap;

/**
 * The MIME content type an MTOM attachment is sent with; toString gives the MIME name.
 */
public enum MTOMContentType {
  APPLICATION_OCTET_STREAM("application/octet-stream");

  private final String mimeType;

  MTOMContentType(String mimeType) {
    this.mimeType = mimeType;
  }

  @Override
  public String toString() {
    return mimeType;
  }
}
