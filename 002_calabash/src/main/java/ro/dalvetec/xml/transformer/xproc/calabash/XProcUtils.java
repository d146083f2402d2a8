package ro.dalvetec.xml.transformer.xproc.calabash;

import com.xmlcalabash.core.XProcException;
import com.xmlcalabash.core.XProcRuntime;
import com.xmlcalabash.model.Step;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

import ro.dalvetec.basic.util.URLUtil;
import ro.dalvetec.document.DPIDetailedExceptionUtil;
import ro.dalvetec.document.DocumentPositionedInfo;

/**
 * Utility for the XProc module.
 */
public final class XProcUtils {
  /**
   * Logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(XProcUtils.class.getName());

  /**
   * Private constructor for utility classes.
   */
  private XProcUtils() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }

  /**
   * Process the error code to generate additional info URL.
   *
   * @param code Error code.
   *
   * @return Additional info URL.
   */
  public static URL processErrorCode(final QName code) {
    URL additionalInfoURL = null;
    if (code != null) {
      String error = code.getLocalName();
      // Link to the error description in the XProc specification
      if (error.startsWith("XC") || error.startsWith("XD") || (error.startsWith("XS") && !"XS0100".equals(error))) {
        try {
          // The leading "X" is dropped, so "XC0001" links to the "#err.C0001" anchor.
          additionalInfoURL = new URL("http://www.w3.org/TR/xproc/#err." + error.substring(1));
        } catch (MalformedURLException e) {
          // Nothing here...
        }
      }
    }
    return additionalInfoURL;
  }

  /**
   * DPI Info.
   */
  private static class DPIInfo {

    StringBuilder message = new StringBuilder();
    SourceLocator sourceLocator;
    String systemID;
    int line = -1;
    int column = -1;
    URL additionalInfoURL;

    void updateInfoBasedOnSourceLocator() {
      if (sourceLocator != null) {
        String locatorSysID = sourceLocator.getSystemId();
        if (locatorSysID != null) {
          // The previous system ID is kept because the relative locator path is matched against it
          // after systemID is overwritten.
          String originalSystemID = this.systemID;
          this.systemID = locatorSysID;
          // Relative URL, something like "step/load.xpl" and the current systemID is the pipeline systemID.
          if (!locatorSysID.contains(":")) {
            locatorSysID = locatorSysID.replace('\\', '/');

            File locatorFile = new File(locatorSysID);
            locatorFile = locatorFile.getParentFile();
            while (locatorFile != null) {
              String stepRelativePath = locatorFile.getPath();

              // Walks up the parent folders of the relative locator path until one appears inside
              // the pipeline system ID. For example, locator "steps/sub/load.xpl" and pipeline
              // "file:/p/steps/main.xpl" skip "steps/sub", match "steps", and give
              // "file:/p/steps/sub/load.xpl".
              if (originalSystemID.contains(stepRelativePath)) {
                // Retain the parent step of the failure step
                this.systemID = originalSystemID.substring(0, originalSystemID.indexOf(stepRelativePath)) + locatorSysID;
                break;
              }
              locatorFile = locatorFile.getParentFile();
            }
          }
        }

        // Locator positions override any line set from the step. SAXParseException never sets a
        // locator, so its own line and column are kept.
        this.line = sourceLocator.getLineNumber();
        this.column = sourceLocator.getColumnNumber();
      }
    }

  }

  /**
   * Process exception to generate DocumentPositionedInfo.
   *
   * @param t Exception to process.
   * @param runtime Runtime in case of XProcException.
   * @param pipelineURI The pipeline URI.
   * @param asWarning as warning flag.
   *
   * @return Document positioned info.
   */
  public static DocumentPositionedInfo processException(Throwable t,
                                                        XProcRuntime runtime,
                                                        String pipelineURI,
                                                        final boolean asWarning) {
    LOGGER.debug(t.getMessage(), t);
    // Walk the cause chain until there is no cause
    DPIInfo info = new DPIInfo();
    // The pipeline is the default file. It can be replaced by the step file, the SAX system ID or
    // the locator system ID.
    info.systemID = pipelineURI;
    boolean xprocExceptionFound = false;
    // Stops at the root cause. Only the first XProcException in the chain adds its message and
    // step location. The root cause is handled after the loop.
    while (t.getCause() != null) {
      if (t instanceof XProcException && !xprocExceptionFound) {
        XProcException e = (XProcException) t;
        Step s = e.getStep();
        addXProcExceptionMessage(e, xprocExceptionFound, runtime, info.message);
        if(s != null && s.xplFile() != null) {
          info.systemID = s.xplFile();
          info.line = s.xplLine();
        }
        xprocExceptionFound = true;
      }
      t = t.getCause();
    }

    if (t instanceof XProcException) {
      XProcException e = (XProcException) t;
      // The error code is left out when an outer XProcException already printed one, so it appears
      // once.
      addXProcExceptionMessage(e, xprocExceptionFound, runtime, info.message);
      info.sourceLocator = e.getLocator();
      info.additionalInfoURL = XProcUtils.processErrorCode(e.getErrorCode());
    } else if (t instanceof TransformerException) {
      TransformerException tce = (TransformerException) t;
      info.sourceLocator = tce.getLocator();
      // The leading space separates this text from any XProc message already appended.
      info.message.append(' ').append(tce.getMessage());
    } else if (t instanceof SaxonApiException) {
      SaxonApiException sae = (SaxonApiException) t;
      if (sae.getCause() instanceof TransformerException) {
        TransformerException causeTce = (TransformerException) sae.getCause();
        info.sourceLocator = causeTce.getLocator();
      }
      info.message.append(' ').append(t.getMessage());
    } else if (t instanceof ValidationException) {
      ValidationException vex = (ValidationException) t;
      info.message.append(' ').append(t.getMessage());
      info.sourceLocator = vex.getLocator();
    } else if (t instanceof SAXParseException) {
      SAXParseException parseException = (SAXParseException) t;
      info.message.append(' ').append(t.getMessage());
      info.line = parseException.getLineNumber();
      info.column = parseException.getColumnNumber();
      if (parseException.getSystemId() != null) {
        info.systemID = parseException.getSystemId();
      }
    } else if (t instanceof ClassNotFoundException) {
      // The class name is prefixed because the message alone is only the missing class name.
      info.message.append("java.lang.ClassNotFoundException: ").append(t.getMessage());
    } else {
      info.message.append(' ').append(t.getMessage());
    }

    info.updateInfoBasedOnSourceLocator();

    // Severity 1 is a warning, 2 is an error
    DocumentPositionedInfo dpi = new DocumentPositionedInfo(asWarning ? 1 : 2,
        info.message.toString(), info.systemID, info.line, info.column);
    dpi.setAdditionalInfo(info.additionalInfoURL);
    String detailedStackTrace = DPIDetailedExceptionUtil.getDetailedExceptionStackTrace(t);
    dpi.setDetailedExceptionInfo(detailedStackTrace);
    return dpi;
  }

  /**
   * Add the exception message to the message builder.
   *
   * @param e Exception to process.
   * @param bypassErrorCode Bypass error code.
   * @param runtime Runtime.
   * @param msgBuffer Message builder.
   */
  private static void addXProcExceptionMessage(XProcException e, boolean bypassErrorCode, XProcRuntime runtime,
      StringBuilder msgBuffer) {
    if(bypassErrorCode || e.getErrorCode() == null) {
      msgBuffer.append(e.getMessage());
    } else {
      msgBuffer.append(e.getErrorCode()).append(" : ");
      if (e.getMessage() != null) {
        msgBuffer.append(e.getMessage());
      }
      final String error = errorMessage(e.getErrorCode(), runtime);
      if (error != null) {
        msgBuffer.append(' ').append(error);
      }
    }
  }

  /** Qname of the error code. **/
  private static final QName CODE = new QName("code");

  /**
   * Get the error message for a specific error code.
   *
   * @param code Error code
   *
   * @param runtime XProc runtime
   *
   * @return error message
   */
  public static String errorMessage(QName code, XProcRuntime runtime) {
    try {
      try (
        InputStream instream = XProcUtils.class.getResourceAsStream("/etc/error-list.xml");
      ) {
        if (instream != null) {
          // The error list is parsed again on every call. The runtime must be non-null whenever
          // the resource exists.
          DocumentBuilder builder = runtime.getProcessor().newDocumentBuilder();
          XdmNode doc = builder.build(new SAXSource(new InputSource(instream)));
          XdmSequenceIterator<XdmNode> iter = doc.axisIterator(Axis.DESCENDANT, new QName("", "http://www.w3.org/ns/xproc-error", "error"));
          while (iter.hasNext()) {
            XdmNode error = iter.next();
            if (code.getLocalName().equals(error.getAttributeValue(CODE))) {
              // Returns the text of the first error element whose code attribute equals the local
              // name.
              return error.getStringValue();
            }
          }
        }
      }
    } catch (SaxonApiException sae) {
      LOGGER.debug(sae.getMessage(), sae);
    } catch (IOException e) {
      // Nothing here...
    }
    return null;
  }

  /**
   * Process error messages and convert them to a list of errors.
   *
   * @param messages Messages to process.
   * @param pipelineURI Pipeline URI.
   *
   * @return The list of converted errors.
   */
  public static List<DocumentPositionedInfo> processErrors(String messages, String pipelineURI) {
    List<DocumentPositionedInfo> errors = new ArrayList<>();
    int index = messages.indexOf("Error near");
    int nextIndex;

    while(index != -1) {
      // Find the ending index
      nextIndex = messages.indexOf("Error near", index + 1);
      int errorEnd;
      // It's not a new error
      if(nextIndex == -1) {
        errorEnd = messages.length();
      } else { // Start of a new error
        errorEnd = nextIndex;
      }
      // Each error body runs from one "Error near" marker up to the next one, or to the end.
      String errorBody = messages.substring(index, errorEnd).trim();
      errors.add(getError(errorBody, pipelineURI));
      index = nextIndex;
    }

    // Returns null rather than an empty list when no "Error near" marker is found.
    return errors.isEmpty() ? null : errors;
  }

  /**
   * Get a error from the given message.
   *
   * @param errorBody Error message.
   * @param pipelineURI Pipeline URI.
   *
   * @return Converted error.
   */
  private static DocumentPositionedInfo getError(String errorBody, String pipelineURI) {
    DocumentPositionedInfo dpi = new DocumentPositionedInfo(2,
        errorBody, pipelineURI);

    int index = errorBody.indexOf(" on line ");

    if(index != -1) {
      int lineIndex = index + " on line ".length();
      int lineEnd = errorBody.indexOf(" ", lineIndex);

      if(lineEnd != -1) {
        // Text between " on line " and the next space that is not numeric throws
        // NumberFormatException, which is not caught here.
        int line = Integer.valueOf(errorBody.substring(lineIndex, lineEnd));
        dpi.setLine(line);
      }

      // The search starts after the line number so that an earlier " column " in the message is
      // not matched.
      index = errorBody.indexOf(" column ", lineIndex);

      if(index != -1) {
        int columnIndex = index + " column ".length();
        int columnEnd = errorBody.indexOf(" ", columnIndex);

        if(columnEnd != -1) {
          int column = Integer.valueOf(errorBody.substring(columnIndex, columnEnd));
          dpi.setColumn(column);
        }

        index = errorBody.indexOf(" of ", columnIndex);

        if(index != -1) {
          int uriIndex = index + " of ".length();
          int uriEnd = errorBody.indexOf(":", uriIndex);

          if(uriEnd != -1) {
            String uri = errorBody.substring(uriIndex, uriEnd);

            try {
              // The URI is resolved against the pipeline URI. If either is not a valid URL, the
              // raw text is kept.
              dpi.setSystemID(URLUtil.correct(new URL(new URL(pipelineURI), uri)).toExternalForm());
            } catch (MalformedURLException e) {
              dpi.setSystemID(uri);
            }
          }
        }
      }
    }

    return dpi;
  }
}
