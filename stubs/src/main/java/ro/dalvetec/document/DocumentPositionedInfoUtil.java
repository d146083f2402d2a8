/*
 * Stands in for the host XML editor's API, which is not served anywhere.
 */
package ro.dalvetec.document;

import java.util.List;

/**
 * Helpers for lists of messages.
 */
public final class DocumentPositionedInfoUtil {

  private DocumentPositionedInfoUtil() {
  }

  /**
   * @param dpis The messages.
   *
   * @return <code>true</code> if one of the messages is an error or worse.
   */
  public static boolean hasErrorsOrHigher(List<DocumentPositionedInfo> dpis) {
    return dpis.stream().anyMatch(dpi -> dpi.getSeverity() >= 2);
  }
}
