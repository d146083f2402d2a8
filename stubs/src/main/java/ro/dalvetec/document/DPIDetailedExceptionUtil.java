/*
 * Stands in for the host XML editor's API, which is not served anywhere.
 */
package ro.dalvetec.document;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Gives the details of an exception that a message shows on demand.
 */
public final class DPIDetailedExceptionUtil {

  private DPIDetailedExceptionUtil() {
  }

  /**
   * @param t The exception.
   *
   * @return Its stack trace.
   */
  public static String getDetailedExceptionStackTrace(Throwable t) {
    StringWriter writer = new StringWriter();
    t.printStackTrace(new PrintWriter(writer));
    return writer.toString();
  }
}
