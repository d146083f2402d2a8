/*
 * Stands in for the host XML editor's API, which is not served anywhere.
 */
package ro.dalvetec.basic.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * URL helpers.
 */
public final class URLUtil {

  /** The characters that stand in a URL as they are; '%' keeps the escapes already there. */
  private static final String ALLOWED = "-._~:/?#[]@!$&'()*+,;=%";

  private URLUtil() {
  }

  /**
   * @param url A URL.
   *
   * @return The absolute file of a "file" URL, <code>null</code> for other URLs.
   */
  public static File getAbsoluteFileFromFileUrl(URL url) {
    if (!"file".equals(url.getProtocol())) {
      return null;
    }
    try {
      return new File(correct(url).toURI()).getAbsoluteFile();
    } catch (URISyntaxException | MalformedURLException | IllegalArgumentException e) {
      return new File(url.getPath()).getAbsoluteFile();
    }
  }

  /**
   * @param file A file.
   *
   * @return Its URL, with the characters that a URL cannot hold escaped.
   *
   * @throws MalformedURLException If the file has no URL.
   */
  public static URL correct(File file) throws MalformedURLException {
    return file.getAbsoluteFile().toURI().toURL();
  }

  /**
   * @param url A URL, which may hold spaces or other characters a URL cannot hold.
   *
   * @return The URL with those characters escaped as UTF-8.
   *
   * @throws MalformedURLException If the result is not a URL.
   */
  public static URL correct(URL url) throws MalformedURLException {
    StringBuilder corrected = new StringBuilder();
    for (byte b : url.toExternalForm().getBytes(StandardCharsets.UTF_8)) {
      char c = (char) (b & 0xFF);
      if (c < 0x80 && (Character.isLetterOrDigit(c) || ALLOWED.indexOf(c) != -1)) {
        corrected.append(c);
      } else {
        corrected.append('%').append(String.format("%02X", b & 0xFF));
      }
    }
    return new URL(corrected.toString());
  }
}
