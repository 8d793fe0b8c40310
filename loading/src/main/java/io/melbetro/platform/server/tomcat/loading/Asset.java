package io.melbetro.platform.server.tomcat.loading;

/**
 * A static file of the loading page, ready to be served. The content accessor
 * returns a defensive copy.
 */
public final class Asset {

  private final byte[] bytes;

  private final String contentType;

  Asset(byte[] bytes, String contentType) {
    // Cloning on the way in and out keeps callers from changing the bytes that are served.
    this.bytes = bytes.clone();
    this.contentType = contentType;
  }

  public byte[] bytes() {
    return bytes.clone();
  }

  public String contentType() {
    return contentType;
  }
}
