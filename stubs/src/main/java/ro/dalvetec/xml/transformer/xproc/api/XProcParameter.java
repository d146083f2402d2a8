/*
 * Stands in for the host XML editor's API, which is not served anywhere.
 */
package ro.dalvetec.xml.transformer.xproc.api;

/**
 * A pipeline parameter: a qualified name and its value.
 */
public class XProcParameter extends XProcOption {

  /**
   * @param namespaceURI The namespace of the name, "" for none.
   * @param localName The local name.
   * @param value The value.
   */
  public XProcParameter(String namespaceURI, String localName, String value) {
    super(namespaceURI, localName, value);
  }
}
