/*
 * Stands in for the host XML editor's API, which is not served anywhere.
 */
package ro.dalvetec.exml.editor.results.iterator;

/**
 * One document that the results view shows.
 */
public class ResultItem {

  private final short type;
  private final String content;

  /**
   * @param type The kind of item, 0 for a serialized document.
   * @param content The serialized document.
   */
  public ResultItem(short type, String content) {
    this.type = type;
    this.content = content;
  }

  public short getType() {
    return type;
  }

  public String getContent() {
    return content;
  }
}
