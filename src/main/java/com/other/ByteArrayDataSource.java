package com.other;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.activation.DataSource;

/**
 * This is a class that implements the DataSource interface. 
 */
public class ByteArrayDataSource implements DataSource {

  /**
   * Create a datasource from an input stream
   */
  public ByteArrayDataSource(InputStream is, String type) {
    // The whole stream is read one byte at a time until -1. The stream is not closed here.
    this.contentType = type;
    try {
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      int ch;
      while ((ch = is.read()) != -1)
        os.write(ch);

      // If reading fails, data stays null and getInputStream will throw "no data".
      this.data = os.toByteArray();
    }
    catch (IOException ioex) {
    }
  }

  /**
   * Create a datasource from a byte array.
   */
  public ByteArrayDataSource(byte[] data, String type) {
    // The array is stored as given, so later changes to the caller's array show through.
    this.data = data;
    this.contentType = type;
  }

  /**
   * Create a datasource from a String
   */
  public ByteArrayDataSource(String data, String type) {
    try {
      // ISO-8859-1 maps each char below 256 to one byte. Other chars are replaced during encoding.
      this.data = data.getBytes("iso-8859-1");
    }
    catch (UnsupportedEncodingException uex) {
    }
    this.contentType = type;
  }

  public InputStream getInputStream() throws IOException {
    if (data == null)
      throw new IOException("no data");
    return new ByteArrayInputStream(data);
  }

  public OutputStream getOutputStream() throws IOException {
    // This source is read-only.
    throw new IOException("cannot do this");
  }

  public String getContentType() {
    return contentType;
  }

  public String getName() {
    // A fixed name, since there is no real file behind the data.
    return "dummy";
  }

  private byte[] data; // data
  private String contentType; // content-type

}
