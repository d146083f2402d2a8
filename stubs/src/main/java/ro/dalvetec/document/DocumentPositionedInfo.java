/*
 * Stands in for the host XML editor's API, which is not served anywhere.
 */
package ro.dalvetec.document;

import java.net.URL;
import java.util.Objects;

/**
 * A message that the editor shows, with its place in a document.
 */
public class DocumentPositionedInfo {

  /** The names of the severities: 0 info, 1 warning, 2 error. */
  private static final String[] SEVERITY_NAMES = {"Info", "Warning", "Error"};

  private final int severity;
  private final String message;
  private String systemID;
  private int line;
  private int column;
  private URL additionalInfo;
  private String detailedExceptionInfo;

  /**
   * @param severity 0 info, 1 warning, 2 error.
   * @param message The message.
   * @param systemID The document's system ID.
   * @param line The line, -1 if not known.
   * @param column The column, -1 if not known.
   */
  public DocumentPositionedInfo(int severity, String message, String systemID, int line, int column) {
    this.severity = severity;
    this.message = message;
    this.systemID = systemID;
    this.line = line;
    this.column = column;
  }

  /**
   * A message with no known line and column.
   *
   * @param severity 0 info, 1 warning, 2 error.
   * @param message The message.
   * @param systemID The document's system ID.
   */
  public DocumentPositionedInfo(int severity, String message, String systemID) {
    this(severity, message, systemID, -1, -1);
  }

  public int getSeverity() {
    return severity;
  }

  public String getMessage() {
    return message;
  }

  public String getSystemID() {
    return systemID;
  }

  public void setSystemID(String systemID) {
    this.systemID = systemID;
  }

  public int getLine() {
    return line;
  }

  public void setLine(int line) {
    this.line = line;
  }

  public int getColumn() {
    return column;
  }

  public void setColumn(int column) {
    this.column = column;
  }

  public URL getAdditionalInfo() {
    return additionalInfo;
  }

  public void setAdditionalInfo(URL additionalInfo) {
    this.additionalInfo = additionalInfo;
  }

  public String getDetailedExceptionInfo() {
    return detailedExceptionInfo;
  }

  public void setDetailedExceptionInfo(String detailedExceptionInfo) {
    this.detailedExceptionInfo = detailedExceptionInfo;
  }

  /**
   * Two messages are the same when they say the same at the same place.
   */
  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof DocumentPositionedInfo)) {
      return false;
    }
    DocumentPositionedInfo other = (DocumentPositionedInfo) obj;
    return severity == other.severity && line == other.line && column == other.column
        && Objects.equals(message, other.message) && Objects.equals(systemID, other.systemID);
  }

  @Override
  public int hashCode() {
    return Objects.hash(severity, message, systemID, line, column);
  }

  /**
   * @return The message as the editor lists it: severity, place, message and the link
   * to more information.
   */
  @Override
  public String toString() {
    return SEVERITY_NAMES[severity] + " " + systemID + ":" + line + ":" + column + " " + message
        + (additionalInfo != null ? " [" + additionalInfo + "]" : "");
  }
}
