/*
 * Stands in for the host XML editor's API, which is not served anywhere.
 */
package ro.dalvetec.xml.transformer.xproc.api;

/**
 * A pipeline option: a qualified name and its value.
 */
public class XProcOption {

  private final String namespaceURI;
  private final String localName;
  private final String value;

  /**
   * @param namespaceURI The namespace of the name, "" for none.
   * @param localName The local name.
   * @param value The value.
   */
  public XProcOption(String namespaceURI, String localName, String value) {
    this.namespaceURI = namespaceURI;
    this.localName = localName;
    this.value = value;
  }

  public String getNamespaceURI() {
    return namespaceURI;
  }

  public String getLocalName() {
    return localName;
  }

  public String getValue() {
    return value;
  }
}
