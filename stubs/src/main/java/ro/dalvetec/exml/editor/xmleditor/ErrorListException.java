/*
 * Stands in for the host XML editor's API, which is not served anywhere.
 */
package ro.dalvetec.exml.editor.xmleditor;

import java.util.List;

import ro.dalvetec.document.DocumentPositionedInfo;

/**
 * A failure that carries the messages the editor lists for it.
 */
public class ErrorListException extends Exception {

  private final List<DocumentPositionedInfo> errors;

  /**
   * @param errors The messages.
   */
  public ErrorListException(List<DocumentPositionedInfo> errors) {
    this(errors, null, null);
  }

  /**
   * @param errors The messages.
   * @param message The exception's own message, or <code>null</code>.
   * @param cause The cause, or <code>null</code>.
   */
  public ErrorListException(List<DocumentPositionedInfo> errors, String message, Throwable cause) {
    super(message, cause);
    this.errors = errors;
  }

  public List<DocumentPositionedInfo> getErrors() {
    return errors;
  }
}
