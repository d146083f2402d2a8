package ro.dalvetec.xml.transformer.xproc.calabash3;

import com.xmlcalabash.datamodel.Location;
import com.xmlcalabash.exceptions.DefaultErrorExplanation;
import com.xmlcalabash.exceptions.XProcException;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.type.ValidationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXParseException;

import ro.dalvetec.basic.util.URLUtil;
import ro.dalvetec.document.DPIDetailedExceptionUtil;
import ro.dalvetec.document.DocumentPositionedInfo;
import ro.dalvetec.xml.transformer.xproc.calabash3.messages.CalabashMessagePrinter;
import ro.dalvetec.xml.transformer.xproc.calabash3.messages.CalabashMessageReporter;

/**
 * Utility methods used by {@link  XProcTransformerImpl}.
 */
public final class XProcUtils {
	
  /**
   * Logger for logging.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(XProcUtils.class.getName());
  /**
   * One shared explanation instance serves every call.
   */
  static private DefaultErrorExplanation ERROR_EXPLANATION =
          new DefaultErrorExplanation(new CalabashMessageReporter(new CalabashMessagePrinter()));
  
  /**
   * Private constructor prevents instantiation.
   * 
   * @throws UnsupportedOperationException always.
   */
  private XProcUtils() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }
  
	/**
	 * Compute the additional info URL for the given error code.
	 * 
	 * @param errorCode The error code.
	 * 
   * @return The additional info URL or <code>null</code> if there is nor additional info URL for given error code.
   */
  public static URL processErrorCode(QName errorCode) {
  	URL additionalInfoURL = null;
  	
  	if (errorCode != null) {
  		// http://www.w3.org/TR/xproc/#err.XC0QQQQ
  		// http://www.w3.org/TR/xproc/#err.XD0QQQQ
  		// http://www.w3.org/TR/xproc/#err.XS0PPPP
  		String error = errorCode.getLocalName();
  		// XC, XD and XS codes get a spec anchor, except XS0100. substring(1) drops the leading
  		// 'X', so "XD0011" becomes anchor "err.D0011".
  		if (error.startsWith("XC") ||  // static
  		    error.startsWith("XD") || // dynamic
  		    (error.startsWith("XS") && !"XS0100".equals(error)) // step errors   		        
  		        ) {
  			try {
  				additionalInfoURL = new URL("http://www.w3.org/TR/xproc/#err." + error.substring(1));
  			} catch (MalformedURLException e) {
          // Should never happen 
  			}
  		}
  	}
  	
  	return additionalInfoURL;
  }
	
  /**
   * Used to store information while processing the exception.
   */
  private static class DPIInfo {
    
    /**
     * Error message.
     */
    StringBuilder message = new StringBuilder();
    /**
     * Line.
     */
    int line = -1;
    /**
     * Column.
     */
    int column = -1;
    /**
     * Location where error occurred.
     */
    String systemID;
    /**
     * Link to information about the error.
     */
    URL additionalInfoURL;
    
    /**
     * For {@link SourceLocator}-s we update the information based on the source locator.
     */
    SourceLocator sourceLocator;
    
    /**
     * A locator system id without ':' is taken as relative to a step folder. Its parent folders
     * are tried from deepest up until one occurs in the original system id. Example: original
     * "file:/w/p/steps/main.xpl" with locator "steps/x.xsl" matches "steps" and gives
     * "file:/w/p/steps/x.xsl". With no match, the relative locator id is kept.
     */
    void updateInfoBasedOnSourceLocator() {
      if (sourceLocator != null) {
        String locatorSysID = sourceLocator.getSystemId();
        if (locatorSysID != null) {
          String originalSystemID = systemID;
          systemID = locatorSysID;
          if (!locatorSysID.contains(":")) {
            // It is a relative path from executed step folder. 
            locatorSysID = locatorSysID.replace('\\', '/');
            File locatorFile = new File(locatorSysID);
            locatorFile = locatorFile.getParentFile();
            do {
              if (locatorFile != null) {
                String stepRelativePath = locatorFile.getPath();
                if (originalSystemID.contains(stepRelativePath)) {
                  systemID = originalSystemID.substring(0, originalSystemID.indexOf(stepRelativePath)) + locatorSysID;
                  break;
                }
                locatorFile = locatorFile.getParentFile();
              }
            } while (locatorFile != null);
          }
        }
        
        // Locator positions always overwrite earlier ones, including -1 values.
        line = sourceLocator.getLineNumber();
        column = sourceLocator.getColumnNumber();
      }
    }
    
    /**
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder(systemID);
      sb.append("\n").append("Line: ").append(line);
      sb.append("\n").append("Column: ").append(column);
      sb.append("\n").append("Message: ").append(message);
      return sb.toString();
    }
  }
	
	/**
   * Process the Throwable object and create an explanation for it.
   * 
   * @param t Throwable.
   * @param pipelineURI The URI of the pipeline which triggered the problem.
   * @param asWarning <code>true</code> to create a warning DPI, otherwise an error
   * 
   * @return The newly generated object.
   */
  public static DocumentPositionedInfo processException(
      Throwable t, String pipelineURI, boolean asWarning) {
    
    LOGGER.debug(t.getMessage(), t);
    
    DPIInfo info = new DPIInfo();
    info.systemID = pipelineURI;
    
    // Every wrapping XProcException appends its message and overwrites location and info URL. The
    // root cause is handled last, so its place wins.
    Throwable cause = t;
    while (cause.getCause() != null) {
      if (cause instanceof XProcException) {
        processXProcException((XProcException) cause, info);
      }
      cause = cause.getCause();
    }
    // The root cause gives its message and place, as in the XProc 1.0 parts.
    t = cause;

    if (t instanceof XProcException) {
      processXProcException((XProcException) t, info); 
    } else if (t instanceof TransformerException) {
      TransformerException tce = (TransformerException) t;
      info.sourceLocator = tce.getLocator();
      info.message.append(' ').append(tce.getMessage());
    } else if (t instanceof SaxonApiException) {
      SaxonApiException sae = (SaxonApiException) t;
      if (sae.getCause() instanceof TransformerException) {
        TransformerException tce = (TransformerException) sae.getCause();
        info.sourceLocator = tce.getLocator();
      }
      info.message.append(' ').append(t.getMessage());
    } else if (t instanceof ValidationException) {
      ValidationException vex = (ValidationException) t;
      info.message.append(' ').append(t.getMessage());
      info.sourceLocator = vex.getLocator();
    } else if (t instanceof SAXParseException) {
    	SAXParseException e = (SAXParseException) t;
    	info.message.append(' ').append(t.getMessage());
    	info.line = e.getLineNumber();
    	info.column = e.getColumnNumber();
    	if (e.getSystemId() != null) {
      	info.systemID = e.getSystemId();
    	}
		} else if (t instanceof ClassNotFoundException) {
      // No leading space here, and the class name is prefixed to the message.
      info.message.append("java.lang.ClassNotFoundException: ").append(t.getMessage());
		} else {
      // Not XProcException or TransformerException
      info.message.append(' ').append(t.getMessage());
    }
    
    // Update the systemID||line||column fields. 
    // If the information from the main exception is not enough, use the SourceLocator information.
    info.updateInfoBasedOnSourceLocator();
    
    // Severity 1 is a warning, 2 an error.
    DocumentPositionedInfo dpi = new DocumentPositionedInfo(
        asWarning? 1 : 2, 
            info.message.toString(), info.systemID, info.line, info.column);
    dpi.setAdditionalInfo(info.additionalInfoURL);
    dpi.setDetailedExceptionInfo(DPIDetailedExceptionUtil.getDetailedExceptionStackTrace(t));
    return dpi;
  }


  /**
	 * Process an XProc exception.
	 * 
	 * @param e Exception.
	 * @param info Used to store information while processing the exception.
	 */
	private static void processXProcException(XProcException e, DPIInfo info) {
		// The buffer is shared across the cause chain. The getMessage fallback applies only while
		// the whole buffer is still empty.
		addXProcExceptionMessage(e, info.message);
		Location location = e.getError().getErrorLocation();
		if (location != null) {
		  if (location.getBaseUri() != null) {
		    info.systemID = location.getBaseUri().toString();
		  }
		  info.line = location.getLineNumber();
      info.column = location.getColumnNumber();
		}
    info.additionalInfoURL = processErrorCode(e.getError().getCode());
	}
	
  /**
   * Compute the message for this exception.
   * 
   * @param e The exception to add the message to.
   * @param msgBuffer The buffer where the message will be added.
   */
	private static void addXProcExceptionMessage(XProcException e, StringBuilder msgBuffer) {
    if (e.getError() != null) {
      msgBuffer.append(ERROR_EXPLANATION.message(e.getError(), true)).append('\n');
      msgBuffer.append(ERROR_EXPLANATION.explanation(e.getError()));
    }
    if (msgBuffer.length() == 0) {
      msgBuffer.append(e.getMessage());
    }
  }
	
	/**
	 * Process the errors given as a list of messages in the string.
	 * 
	 * @param messages Error messages.
	 * @param pipelineURI The URI of the pipeline which triggered the problem.
	 * 
	 * @return List of errors.
	 */
	public static List<DocumentPositionedInfo> processErrors(
	    String messages, 
	    String pipelineURI) {
	  List<DocumentPositionedInfo> errors = new ArrayList<DocumentPositionedInfo>();
	  
    // Each chunk runs from one "Error near" to the next one or to the end of the text.
    int index = messages.indexOf("Error near");
    while (index != -1) {
      int nextIndex = messages.indexOf("Error near", index + 1);
      int errorEnd = nextIndex == -1 ? messages.length() : nextIndex; 
      String errorBody = messages.substring(index, errorEnd).trim();
      errors.add(getError(errorBody, pipelineURI));
      index = nextIndex;
    }
    
    // Null, not an empty list, when no marker is found.
    return errors.isEmpty() ? null : errors;
  }

  /**
   * @param errorBody Complete error message.
   * @param pipelineURI The URI of the pipeline which triggered the problem.
   * 
   * @return Error object.
   */
  private static DocumentPositionedInfo getError(
      String errorBody, 
      String pipelineURI) {
    DocumentPositionedInfo dpi = new DocumentPositionedInfo(
        2, errorBody, pipelineURI);
    
    // Compute line index.
    int index = errorBody.indexOf(" on line ");
    if (index != -1) {
      int lineIndex = index + " on line ".length();
      int lineEnd = errorBody.indexOf(" ", lineIndex);
      if (lineEnd != -1) {
        int line = Integer.valueOf(errorBody.substring(lineIndex, lineEnd));
        dpi.setLine(line);
      }
      
      // Compute column.
      index = errorBody.indexOf(" column ", lineIndex);
      if (index != -1) {
        int columnIndex = index + " column ".length();
        int columnEnd = errorBody.indexOf(" ", columnIndex);
        if (columnEnd != -1) {
          int column = Integer.valueOf(errorBody.substring(columnIndex, columnEnd));
          dpi.setColumn(column);
        }
        
        // Compute system id.
        index = errorBody.indexOf(" of ", columnIndex);
        if (index != -1) {
          int uriIndex = index + " of ".length();
          // The URI runs up to the first ':' after " of ". If it cannot be resolved against the
          // pipeline URI, the raw text is kept.
          int uriEnd = errorBody.indexOf(":", uriIndex);
          if (uriEnd != -1) {
            String uri = errorBody.substring(uriIndex, uriEnd);
            try {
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
