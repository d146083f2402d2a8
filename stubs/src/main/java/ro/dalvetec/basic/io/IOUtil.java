/*
 * Stands in for the host XML editor's API, which is not served anywhere.
 */
package ro.dalvetec.basic.io;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import ro.dalvetec.basic.util.URLUtil;

/**
 * Input and output helpers.
 */
public final class IOUtil {

  private IOUtil() {
  }

  /**
   * Write the text to the URL, as UTF-8.
   *
   * @param url Where to write: a file or any URL that takes output.
   * @param content The text.
   *
   * @throws IOException If it cannot be written.
   */
  public static void saveInURLWithUTF8(URL url, String content) throws IOException {
    File file = URLUtil.getAbsoluteFileFromFileUrl(url);
    if (file != null) {
      Files.writeString(file.toPath(), content, StandardCharsets.UTF_8);
    } else {
      URLConnection connection = url.openConnection();
      connection.setDoOutput(true);
      try (OutputStream out = connection.getOutputStream()) {
        out.write(content.getBytes(StandardCharsets.UTF_8));
      }
    }
  }
}
