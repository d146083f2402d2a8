package ro.dalvetec.xml.transformer.xproc.calabash;

import com.xmlcalabash.core.XProcMessageListener;
import com.xmlcalabash.core.XProcRunnable;
import com.xmlcalabash.core.XProcRuntime;

import java.util.Set;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.XdmNode;

import ro.dalvetec.document.DocumentPositionedInfo;

/**
 * Collects the errors, warnings and information that Calabash reports
 * as positioned information.
 */
public class XProcErrorListener implements XProcMessageListener {

  /**
   * The messages collector.
   */
  private final Set<DocumentPositionedInfo> dpis;

  /**
   * The pipeline runtime.
   */
  private final XProcRuntime runtime;

  /**
   * The URI of the pipeline, the place of the messages with no node.
   */
  private final String pipelineURI;

  /**
   * Constructor.
   * 
   * @param dpis The messages collector.
   * @param runtime The pipeline runtime.
   * @param pipelineURI The URI of the pipeline.
   */
  public XProcErrorListener(Set<DocumentPositionedInfo> dpis, XProcRuntime runtime, String pipelineURI) {
    this.dpis = dpis;
    this.runtime = runtime;
    this.pipelineURI = pipelineURI;
  }

  @Override
  public void error(XProcRunnable step, XdmNode node, String message, QName code) {
    String text = message;
    if (code != null) {
      text = code + " : " + message;
      String explanation = XProcUtils.errorMessage(code, runtime);
      if (explanation != null) {
        text += ' ' + explanation;
      }
    }
    DocumentPositionedInfo dpi = createDPI(2, node, text);
    dpi.setAdditionalInfo(XProcUtils.processErrorCode(code));
    dpis.add(dpi);
  }

  @Override
  public void error(Throwable exception) {
    dpis.add(XProcUtils.processException(exception, runtime, pipelineURI, false));
  }

  @Override
  public void warning(XProcRunnable step, XdmNode node, String message) {
    dpis.add(createDPI(1, node, message));
  }

  @Override
  public void warning(Throwable exception) {
    dpis.add(XProcUtils.processException(exception, runtime, pipelineURI, true));
  }

  @Override
  public void info(XProcRunnable step, XdmNode node, String message) {
    dpis.add(createDPI(0, node, message));
  }

  /**
   * Debugging message, not recorded.
   */
  @Override
  public void fine(XProcRunnable step, XdmNode node, String message) {
  }

  /**
   * Debugging message, not recorded.
   */
  @Override
  public void finer(XProcRunnable step, XdmNode node, String message) {
  }

  /**
   * Debugging message, not recorded.
   */
  @Override
  public void finest(XProcRunnable step, XdmNode node, String message) {
  }

  /**
   * Create a message placed on the given node.
   * 
   * @param severity 0 info, 1 warning, 2 error.
   * @param node The node the message is about, can be null.
   * @param message The message.
   * 
   * @return The positioned information.
   */
  private DocumentPositionedInfo createDPI(int severity, XdmNode node, String message) {
    String systemID = pipelineURI;
    int line = -1;
    int column = -1;
    if (node != null) {
      NodeInfo nodeInfo = node.getUnderlyingNode();
      if (nodeInfo.getSystemId() != null) {
        systemID = nodeInfo.getSystemId();
      }
      line = nodeInfo.getLineNumber();
      column = nodeInfo.getColumnNumber();
    }
    return new DocumentPositionedInfo(severity, message, systemID, line, column);
  }
}
