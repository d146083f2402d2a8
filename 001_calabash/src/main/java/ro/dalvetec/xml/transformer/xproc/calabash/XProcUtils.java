package ro.dalvetec.xml.transformer.xproc.calabash;

import com.xmlcalabash.core.XProcException;
import com.xmlcalabash.core.XProcRuntime;
import com.xmlcalabash.model.Step;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXSource;

import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.type.ValidationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

import ro.dalvetec.document.DPIDetailedExceptionUtil;
import ro.dalvetec.document.DocumentPositionedInfo;

/**
 * Utility class for xproc transformations.
 */
public final class XProcUtils {
  /**
   * The logger.
   */
  private static final Logger LOGGER = LogManager.getLogger(XProcUtils.class.getName());

  /**
   * Private constructor.
   */
  private XProcUtils(){
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }

  /**
   * Process the error code.
   * 
   * @param code The error code
   *
   * @return the URL.
   */ 
  public static URL processErrorCode(QName code) {
    // A null code yields no link.
    if (code != null) {
      String error = code.getLocalName();  
      // XC, XD and XS codes map to anchors in the XProc specification by dropping the leading X,
      // so "XD0011" becomes "#err.D0011". XS0100 and any other prefix get no link.
      if(error.startsWith("XC")) {
        // W3C Standard Step Exceptions for control elements
        try{
          return new URL("http://www.w3.org/TR/xproc/#err." + error.substring(1));
        } catch(MalformedURLException e){
          return null;
        }
      } else if (error.startsWith("XD")) {
        // W3C Dynamic Errors for using the standard library
        try{
          return new URL("http://www.w3.org/TR/xproc/#err." + error.substring(1));
        } catch(MalformedURLException e){
          return null;
        }
      } else if (error.startsWith("XS")) {
        // W3C Static Errors for using the standard library
        if (!"XS0100".equals(error)) {
          try {
            return new URL("http://www.w3.org/TR/xproc/#err." + error.substring(1));
          } catch (MalformedURLException e) {
            return null;

          }
        }
      }
    }

    return null;
  }

  /**
   * Process a run time exception. Build a DocumentPositionedInfo.
   * 
   * @param t Exception to process.
   * @param runtime The pipeline runtime
   * @param pipelineURI Current pipeline uri
   * @param asWarning <code>true</code>If should be reported as a warning, <code>false</code>
   * if should be reported as an error.
   * 
   * @return The positioned information about the exception.
   */
  public static DocumentPositionedInfo processException(Throwable t, 
          XProcRuntime runtime, String pipelineURI, boolean asWarning) {
    // The full stack trace is logged only at debug level.
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(t, t);
    }
    
    StringBuilder message = new StringBuilder();
    
    // -1 marks an unknown line or column, and the system ID defaults to the pipeline.
    int line = -1;
    int column = -1;
    String systemID = pipelineURI;
    
    // Only the first XProcException found in the cause chain contributes
    // its message and location.
    boolean xprocExceptionFound = false;
    
    // Stops at the innermost cause, so afterwards t is the root cause, which the loop itself never
    // examines.
    while(t.getCause() != null) {
      if (t instanceof XProcException && !xprocExceptionFound) {
        // A cause of the XProcException model
        XProcException e = (XProcException) t;
        Step s = e.getStep();
        message.append(getXProcExceptionMessage(e, runtime));
        if (s != null && s.xplFile() != null) {
          // A step gives a file and line only, so the column stays -1.
          systemID = s.xplFile();
          line = s.xplLine();
        }
        xprocExceptionFound = true;
      }
      
      t = t.getCause();
    }

    URL additionalInfoURL = null;
    SourceLocator locator = null;
    if (t instanceof XProcException) {
      XProcException e = (XProcException) t;
      // A root XProcException gets the formatted message only if no outer one did; otherwise its
      // raw message is appended after the earlier text.
      if (!xprocExceptionFound && e.getErrorCode() != null) {
        // The cause of the XProcException model
        message.append(getXProcExceptionMessage(e, runtime));
      } else {
        message.append(e.getMessage());
      }
      locator = e.getLocator();
      additionalInfoURL = processErrorCode(e.getErrorCode());
    } else if (t instanceof TransformerException) {
      TransformerException tce = (TransformerException)t;
      locator = tce.getLocator();
      // The leading space separates this from any XProc text already appended; with nothing before
      // it, the message starts with a space.
      message.append(' ').append(tce.getMessage());
    } else if (t instanceof SaxonApiException){
      SaxonApiException sae = (SaxonApiException)t;
      if (sae.getCause() instanceof TransformerException) {
        TransformerException tce = (TransformerException)sae.getCause();
        locator = tce.getLocator();

      }
      message.append(' ').append(t.getMessage());
    } else if (t instanceof ValidationException) {
      ValidationException vex = (ValidationException)t;
      message.append(' ').append(t.getMessage());
      locator = vex.getLocator();
    } else if (t instanceof SAXParseException) {
      SAXParseException e = (SAXParseException)t;
      message.append(' ').append(t.getMessage());
      line = e.getLineNumber();
      column = e.getColumnNumber();
      if (e.getSystemId() != null) {
        systemID = e.getSystemId();
      }
    } else if (t instanceof ClassNotFoundException) {
      message.append("java.lang.ClassNotFoundException: ").append(t.getMessage());
    } else {
      message.append(' ').append(t.getMessage());
    }
    // A locator replaces the whole location, including any step file and line, even when its
    // system ID is null.
    if (locator != null) {
      systemID = locator.getSystemId();
      line = locator.getLineNumber();
      column = locator.getColumnNumber();
    }

    // Severity 1 is a warning, 2 is an error
    DocumentPositionedInfo dpi = new DocumentPositionedInfo(
      asWarning ? 1 : 2,
      message.toString(),
      systemID,
      line,
      column);

    dpi.setAdditionalInfo(additionalInfoURL);
    
    // Details exception info
    dpi.setDetailedExceptionInfo(DPIDetailedExceptionUtil.getDetailedExceptionStackTrace(t));
    return dpi;
  }

  /**
   * Process an xproc exception.
   * 
   * @param e The xproc exception.
   * @param runtime The pipeline runtime.
   * 
   * @return The xproc exception message.
   */
  private static String getXProcExceptionMessage(XProcException e, XProcRuntime runtime) {
    StringBuilder message = new StringBuilder();
    
    if (e.getErrorCode() != null) {
      // Produces "code : message" followed by the catalogue description when one is found.
      message.append(e.getErrorCode()).append(" : ");
      if (e.getMessage() != null) {
        message.append(e.getMessage());
      }
      
      String error = errorMessage(e.getErrorCode(), runtime);
      if (error != null) {
        message.append(' ').append(error);
      }
    } else {
      message.append(e.getMessage());
    }
    
    return message.toString();
  }

  /** The 'code' attribute */
  private static final QName CODE = new QName("code");

  /**
   * Use the XProc error file to get the associated message.
   *  
   * @param code The code.
   * @param runtime The runtime.
   * 
   * @return The message or <code>null</code>.
   */
  public static String errorMessage(QName code, XProcRuntime runtime) {
    // The error list is loaded and parsed from the classpath on every call. A missing resource
    // returns null.
    try (InputStream instream = XProcUtils.class.getResourceAsStream("/etc/error-list.xml")) {
      if (instream != null) {
        DocumentBuilder builder = runtime.getProcessor().newDocumentBuilder();
        XdmNode doc = builder.build(new SAXSource(new InputSource(instream)));
        XdmSequenceIterator<XdmNode> iter = doc.axisIterator(Axis.DESCENDANT, new QName("", "http://www.w3.org/ns/xproc-error", "error"));
        while (iter.hasNext()){
          XdmNode error = iter.next();
          // Matches on local name only, and the first matching entry wins.
          if (code.getLocalName().equals(error.getAttributeValue(CODE))) {
            return error.getStringValue();
          }
        }
      }
    } catch (SaxonApiException e) {
      // Parse failures are only logged at debug level, and the method returns null.
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(e, e);
      }
    } catch (IOException e) {
      // nothing to do
    }
    return null;
  }
}
