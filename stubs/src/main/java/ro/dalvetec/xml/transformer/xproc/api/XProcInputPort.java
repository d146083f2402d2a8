/*
 * Stands in for the host XML editor's API, which is not served anywhere.
 */
package ro.dalvetec.xml.transformer.xproc.api;

/**
 * The documents given to an input port.
 */
public class XProcInputPort {

  private final String portName;
  private final String[] urls;

  /**
   * @param portName The port name.
   * @param urls The document URLs, "-" for the standard input.
   */
  public XProcInputPort(String portName, String[] urls) {
    this.portName = portName;
    this.urls = urls;
  }

  public String getPortName() {
    return portName;
  }

  public String[] getUrls() {
    return urls;
  }
}
