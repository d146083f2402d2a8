/*
 * Stands in for the host XML editor's API, which is not served anywhere.
 */
package ro.dalvetec.xml.transformer.xproc.api;

/**
 * Where the documents of an output port go: a file and/or the results view.
 */
public class XProcOutputPort {

  private final String portName;
  private final String url;
  private final boolean showInSequenceView;

  /**
   * @param portName The port name.
   * @param url The URL to write to, or <code>null</code>.
   * @param showInSequenceView <code>true</code> to show the documents as results.
   */
  public XProcOutputPort(String portName, String url, boolean showInSequenceView) {
    this.portName = portName;
    this.url = url;
    this.showInSequenceView = showInSequenceView;
  }

  public String getPortName() {
    return portName;
  }

  public String getUrl() {
    return url;
  }

  public boolean showInSequenceView() {
    return showInSequenceView;
  }
}
