/*
 * Stands in for the host XML editor's API, which is not served anywhere.
 */
package ro.dalvetec.xml.transformer.xproc.api;

/**
 * The parameters given to a parameter port, "*" for all of them.
 */
public class XProcParametersPort {

  private final String portName;
  private final XProcParameter[] parameters;

  /**
   * @param portName The port name, "*" for all ports.
   * @param parameters The parameters.
   */
  public XProcParametersPort(String portName, XProcParameter[] parameters) {
    this.portName = portName;
    this.parameters = parameters;
  }

  public String getPortName() {
    return portName;
  }

  public XProcParameter[] getParameters() {
    return parameters;
  }
}
