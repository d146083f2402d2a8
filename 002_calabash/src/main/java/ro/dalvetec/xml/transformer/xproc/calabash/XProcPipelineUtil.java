package ro.dalvetec.xml.transformer.xproc.calabash;

import com.xmlcalabash.core.XProcRuntime;
import com.xmlcalabash.io.ReadablePipe;
import com.xmlcalabash.io.WritableDocument;
import com.xmlcalabash.io.WritablePipe;
import com.xmlcalabash.model.RuntimeValue;
import com.xmlcalabash.model.Serialization;
import com.xmlcalabash.runtime.XPipeline;
import com.xmlcalabash.util.URIUtils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.sax.SAXSource;

import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmNode;

import org.xml.sax.InputSource;

import ro.dalvetec.exml.editor.results.iterator.ResultItem;
import ro.dalvetec.xml.transformer.xproc.api.XProcInputPort;
import ro.dalvetec.xml.transformer.xproc.api.XProcOption;
import ro.dalvetec.xml.transformer.xproc.api.XProcOutputPort;
import ro.dalvetec.xml.transformer.xproc.api.XProcParameter;
import ro.dalvetec.xml.transformer.xproc.api.XProcParametersPort;

/**
 * Utility methods for XProc pipeline management.
 * 
 */
final class XProcPipelineUtil {
  
  /**
   * Private constructor.
   */
  private XProcPipelineUtil() {
    // Throws so that even reflective instantiation fails; all members are static.
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }

  /**
   * Set the parameters for specific port to pipeline.
   *
   * @param portParameters The parameters for ports.
   * @param pipeline  The pipeline.
   */
  static void setPortParametersToPipeline(XProcParametersPort[] portParameters, XPipeline pipeline) {
    // XProc parameters : the ports and the values of the input document
    if (portParameters == null || portParameters.length == 0){
      return;
    }

    for (XProcParametersPort portParams: portParameters) {
      XProcParameter[] parameters = portParams.getParameters();
      if (parameters != null && parameters.length > 0) {
        String port = portParams.getPortName();
        // A port name of "*" turns into a null port, so these parameters go through the port-less
        // setParameter call instead of a named parameter port.
        if ("*".equals(port)) {
          port = null;
        }

        for (XProcParameter param : parameters) {
          setParameterToPipeline(param, port, pipeline);
        }
      }
    }
  }

  private static void setParameterToPipeline(XProcParameter param, String port, XPipeline pipeline) {
    String value = param.getValue();
    // A parameter with a null value is skipped, not set to an empty value.
    if (value == null) {
      return;
    }
    // The prefix is always empty; only the namespace URI and local name identify the parameter.
    QName name = new QName("", param.getNamespaceURI(), param.getLocalName());
    if (port == null) {
      pipeline.setParameter(name, new RuntimeValue(value));
    } else {
      pipeline.setParameter(port, name, new RuntimeValue(value));
    }
  }

  /**
   * Set options.
   *
   * @param options The options.
   * @param pipeline  The pipeline.
   */
  static void setOptionsToPipeline(XProcOption[] options, XPipeline pipeline) {
    // XProc options
    if (options == null || options.length == 0){
      return;
    }

    for (XProcOption option : options) {
      // Options with a null value are not passed, so the option keeps whatever value the pipeline
      // gives it.
      if (option.getValue() != null) {
        pipeline.passOption(
                new QName("", option.getNamespaceURI(), option.getLocalName()),
                new RuntimeValue(option.getValue()));
      }
    }
  }
  
  /**
   * Set the input ports mapping to the input pipeline.
   * 
   * @param inputPortsMapping Mapping of the pipeline ports and list of URLs for input ports.
   * @param pipeline The pipeline to be configured.
   * @param initialInputPorts The initial pipeline input ports.
   * @throws SaxonApiException Any error when building source document.
   */
  static void setInputPortsMappingToPipeline(XProcInputPort[] inputPortsMapping, XPipeline pipeline, 
      Set<String> initialInputPorts, XProcRuntime runtime) throws SaxonApiException {
    if (inputPortsMapping == null || inputPortsMapping.length == 0 
        || initialInputPorts == null || initialInputPorts.isEmpty()){
      return;
    }
    
    for (XProcInputPort inputPort : inputPortsMapping) {
      // Mapping entries for ports the pipeline does not declare are ignored. Entries without URLs
      // leave the port's existing binding alone, because only ports with URLs are cleared.
      if (initialInputPorts.contains(inputPort.getPortName()) && portHasInputs(inputPort)) {
        // There is at least one input URL in this port
        setInputsToPipeline(inputPort, pipeline, runtime);
      }
    }
  }

  private static boolean portHasInputs(XProcInputPort inputPort) {
    String[] urls = inputPort.getUrls();
    return urls != null && urls.length > 0;
  }

  private static void setInputsToPipeline(XProcInputPort inputPort, 
      XPipeline pipeline, XProcRuntime runtime) throws SaxonApiException {
    // Existing inputs on the port are dropped first, so the mapped URLs replace them. If every URL
    // is blank, the port ends up with no documents.
    pipeline.clearInputs(inputPort.getPortName());
    String[] urls = inputPort.getUrls();
    for (String uri : urls) {
      XdmNode doc = null;
      uri = uri.trim();
      // The URL is trimmed first, so " - " also reads standard input.
      if ("-".equals(uri)) {
        // Use the system input stream
        SAXSource source = new SAXSource(new InputSource(System.in));
        DocumentBuilder builder = runtime.getProcessor().newDocumentBuilder();
        doc = builder.build(source);
      } else if (uri.length() > 0) {
        // Relative URIs resolve against the current working directory, e.g. "in.xml" becomes the
        // cwd URI plus "in.xml".
        doc = runtime.parse(uri, URIUtils.cwdAsURI().toASCIIString());
      }
      // Empty URLs provide no document
      if (doc != null) {
        pipeline.writeTo(inputPort.getPortName(), doc);
      }
    }
  }

  /**
   * Sets up the pipeline outputs from the output ports mapping.
   * 
   * @param outputPortsMapping The XProc output ports and the associated data.
   * @param pipeline The pipeline.
   * @param runtime The XProc runtime.
   * @param portsAndResults pipeline 'portName> <results'
   * 
   * @return A set of ports names that are not configured through the output ports mapping.
   * 
   * @throws SaxonApiException
   * @throws UnsupportedEncodingException
   */
  static Set<String> setOutputPortsMappingToPipeline(
      XProcOutputPort[] outputPortsMapping, XPipeline pipeline, XProcRuntime runtime, 
      Map<String, List<ResultItem>> portsAndResults)
          throws SaxonApiException, UnsupportedEncodingException {
    
    // The list of output port names that are not configured through the output ports mapping.
    Set<String> outputPorts = pipeline.getOutputs();
    // With no mapping, every output port is returned unmapped and is later read as a sequence.
    if (outputPortsMapping == null || outputPortsMapping.length == 0 
        || outputPorts.isEmpty()) {
      return outputPorts;
    }

    for (XProcOutputPort outputPort : outputPortsMapping) {
      String port = outputPort.getPortName();
      // Removing the port marks it as mapped. A second mapping entry for the same port, or one
      // naming an unknown port, finds nothing to remove and is ignored.
      if (outputPorts.remove(port)) {
        processOutputPort(outputPort, pipeline, runtime, portsAndResults);
      }
    }
    return outputPorts;
  }

  private static void processOutputPort(XProcOutputPort outputPort, XPipeline pipeline,
      XProcRuntime runtime, Map<String, List<ResultItem>> portsAndResults) 
          throws SaxonApiException, UnsupportedEncodingException {
    String port = outputPort.getPortName();
    Serialization serial = pipeline.getSerialization(port);
    String output = outputPort.getUrl();
    // A null or blank URL writes no file; the port can still be shown in the sequence view.
    if (output != null) {
      output = output.trim();
      if (!output.isEmpty()) {
        WritableDocument wdoc = new WritableDocument(runtime, output, serial);
        // Parse the XML result from Calabash to this port
        fromPipelineToDocument(pipeline, port, wdoc);
      }
    }
    if (outputPort.showInSequenceView()) {
      // Open documents in order
      readPortAsSequence(port, pipeline, runtime, portsAndResults);
    }
  }

  private static void fromPipelineToDocument(XPipeline pipeline, String port, WritablePipe wdoc)
      throws SaxonApiException {
    ReadablePipe rpipe = pipeline.readFrom(port);
    while (rpipe.moreDocuments()) {
      wdoc.write(rpipe.read());
    }
  }
  
  /**
   * Handle the unmapped output ports by storing the output port results to not 
   * be lost.
   * 
   * @param outputPorts The output ports.
   * @param pipeline The calabash pipeline.
   * @param runtime XProc runtime.
   * @param portsAndResults pipeline 'portName> <results' map.
   * 
   * @throws SaxonApiException
   * @throws UnsupportedEncodingException
   */
  static void defaultProcessOutputPorts(Set<String> outputPorts, XPipeline pipeline, 
      XProcRuntime runtime, Map<String, List<ResultItem>> portsAndResults)
          throws SaxonApiException, UnsupportedEncodingException{
    if (outputPorts == null || outputPorts.isEmpty()) {
      return;
    }
    for (String port : outputPorts) {
      readPortAsSequence(port, pipeline, runtime, portsAndResults);
    }
  }

  private static void readPortAsSequence(String port, XPipeline pipeline, XProcRuntime runtime,
      Map<String, List<ResultItem>> portsAndResults) throws SaxonApiException, UnsupportedEncodingException {

    ReadablePipe rpipe = pipeline.readFrom(port);
    // Lets the port deliver any number of documents instead of exactly one.
    rpipe.canReadSequence(true);
    Serialization serial = pipeline.getSerialization(port);
    List<ResultItem> result = new ArrayList<>();
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    while (rpipe.moreDocuments()) {
      // The buffer is reused, so it is reset for every document; each ResultItem then holds
      // exactly one serialized document.
      baos.reset();
      WritableDocument wdoc = new WritableDocument(runtime, null, serial, baos);
      wdoc.write(rpipe.read());
      // Documents that serialize to no bytes produce no result item.
      if (baos.size() > 0) {
        result.add(newResultItem(baos.toByteArray(), serial));
      }
    }
    // Replaces any results stored earlier for the same port.
    portsAndResults.put(port, result);
  }

  private static ResultItem newResultItem(byte[] data, Serialization serial)
      throws UnsupportedEncodingException {
    // Bytes are decoded with the port's serialization encoding. An encoding name the JVM does not
    // know throws UnsupportedEncodingException.
    return new ResultItem((short) 0, new String(data, getEncoding(serial)));
  }
  
  private static String getEncoding(Serialization serial) {
    String encoding = null;  
    if (serial != null) {
      encoding = serial.getEncoding();
    }
    // UTF-8 applies when there is no serialization or it names no encoding.
    return encoding != null ? encoding : "UTF-8";
  }
}
