package ro.dalvetec.xml.transformer.xproc.calabash3;

import com.xmlcalabash.config.StepConfiguration;
import com.xmlcalabash.documents.DocumentProperties;
import com.xmlcalabash.documents.XProcDocument;
import com.xmlcalabash.io.DocumentManager;
import com.xmlcalabash.runtime.XProcPipeline;
import com.xmlcalabash.util.BufferingReceiver;
import com.xmlcalabash.util.UriUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceCopier;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.s9api.ItemType;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmMap;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.serialize.SerializationProperties;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

import ro.dalvetec.basic.io.IOUtil;
import ro.dalvetec.exml.editor.results.iterator.ResultItem;
import ro.dalvetec.xml.transformer.xproc.api.XProcInputPort;
import ro.dalvetec.xml.transformer.xproc.api.XProcOption;
import ro.dalvetec.xml.transformer.xproc.api.XProcOutputPort;

/**
 * Utility class that provides functionality on the Calabash pipeline.
 */
final class XProcPipelineUtil {

  /**
   * Logger.
   */
  private final static Logger logger = LoggerFactory.getLogger(XProcPipelineUtil.class.getName());

  /**
   * Private constructor to prevent instantiation.
   */
  private XProcPipelineUtil() {
    // Throwing here also blocks instantiation through reflection.
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }

  /**
   * Set the inputs as options on the given pipeline.
   *
   * @param options     The options which must be set to the pipeline.
   * @param pipeline    The Calabash pipeline.
   */
  static void setOptionsToPipeline(XProcOption[] options, XProcPipeline pipeline) {
    if (options == null || options.length == 0) {
      return;
    }

    for (XProcOption option : options) {
      if (option.getValue() != null) {
        XdmAtomicValue value = null;
        try {
          // Values are passed as untypedAtomic so the pipeline can cast them to the declared
          // option type. If that fails, the value falls back to a plain string.
          value = new XdmAtomicValue(option.getValue(), ItemType.UNTYPED_ATOMIC);
        } catch (SaxonApiException e) {
          value = new XdmAtomicValue(option.getValue());
        }
        // The option name is built with an empty prefix, so only the namespace URI and local name
        // identify it.
        pipeline.option(new QName("", option.getNamespaceURI(), option.getLocalName()), value);
      }
    }
  }

  /**
   * Set the input ports mapping on the given pipeline.
   *
   * @param inputPortsMapping   The input ports mapping.
   * @param pipeline            The Calabash pipeline.
   * @param manager             The manager.
   * @param processor           The Saxon processor.
   * @param resolver            The URI resolver.
   *
   * @throws SaxonApiException
   */
  static void setInputPortsMappingToPipeline(
      XProcInputPort[] inputPortsMapping,
      XProcPipeline pipeline,
      DocumentManager manager,
      Processor processor,
      EditorResolver resolver) throws SaxonApiException {
    // Null or empty mappings leave the pipeline inputs as they are.
    if (inputPortsMapping == null || inputPortsMapping.length == 0) {
      return;
    }

    // Set only input ports with non-null value.
    for (XProcInputPort inputPort : inputPortsMapping) {
      // Ports without URLs are skipped, so their existing or default bindings stay in place.
      if (portHasInputs(inputPort)) {
        setInputsToPipeline(inputPort, pipeline, manager, processor, resolver);
      }
    }
  }

  /**
   * Check if the given input port has inputs.
   *
   * @param inputPort The input port to check.
   *
   * @return true if the given input port has inputs, false otherwise.
   */
  private static boolean portHasInputs(XProcInputPort inputPort) {
    String[] urls = inputPort.getUrls();
    return urls != null && urls.length > 0;
  }

  /**
   * Get the parsed string as SaxonApi XdmNode.
   * @param xml The string that needs to be parsed.
   * @param processor The Saxon processor.
   *
   * @return The node traverser.
   * @throws SaxonApiException
   */
  public static XdmNode parseString(String xml, Processor processor) throws SaxonApiException {
   return parseStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), processor);
  }

  /**
   * Get the parsed stream as SaxonApi XdmNode.
   * @param stream The stream that needs to be parsed.
   * @param processor The Saxon processor.
   *
   * @return The node traverser.
   * @throws SaxonApiException
   */
  public static XdmNode parseStream(InputStream stream, Processor processor) throws SaxonApiException {
    InputSource is = new InputSource(stream);
    // A system id is set so the built tree has a base URI for resolving relative references.
    is.setSystemId("http://example.com/");
    return processor.newDocumentBuilder().build(new SAXSource(is));
  }

  /**
   * Get the parsed Source as SaxonApi XdmNode.
   * @param source The Source that needs to be parsed.
   * @param processor The Saxon processor.
   *
   * @return The node traverser.
   * @throws SaxonApiException
   */
  public static XdmNode parseSource(Source source, Processor processor) throws SaxonApiException {
    return processor.newDocumentBuilder().build(source);
  }

  /**
   * Get the parsed uri as SaxonApi XProcDocument.
   *
   * @param uri The URI that needs to be parsed.
   * @param manager The manager.
   * @param configuration A step configuration.
   *
   * @return The node traverser.
   */
  public static XProcDocument parse(URI uri, DocumentManager manager, StepConfiguration configuration) {
    return manager.load(uri, configuration, new DocumentProperties(), new HashMap<>());
  }

  /**
   * Resolve the inputs and set them on the given pipeline.
   *
   * @param inputPort     The input port from where we get the inputs.
   * @param pipeline      The pipeline on which we set the inputs.
   * @param manager       The manager.
   * @param processor     Processor to be used.
   *
   * @throws SaxonApiException If something goes wrong while resolving the inputs.
   */
  private static void setInputsToPipeline(
      XProcInputPort inputPort,
      XProcPipeline pipeline,
      DocumentManager manager,
      Processor processor,
      EditorResolver resolver) throws SaxonApiException {
    // Earlier bindings of this port are cleared first. Repeated calls replace the documents rather
    // than accumulate them.
    pipeline.getInputManifold().remove(inputPort.getPortName());
    XProcDocument doc = null;
    for (String uri : inputPort.getUrls()) {
      // URLs are trimmed, then resolved against the current working directory, so relative paths
      // depend on where the process runs.
      uri = uri.trim();
      // Resolve the URI.
      URI docURI = UriUtils.Companion.cwdAsUri().resolve(uri);
      doc = parse(docURI, manager, pipeline.getConfig());
      // Documents that could not be loaded are skipped. The remaining ones are bound to the port
      // in URL order.
      if (doc != null) {
        pipeline.input(inputPort.getPortName(), doc);
      }
    }
  }

  /**
   * Set output ports mapping and save the output ports.
   *
   * @param outputPortsMapping    The output ports mapping.
   * @param processor             Processor to be used.
   * @param receiver              The receiver holding the pipeline outputs.
   * @param portsAndResults       A Map that will contain for each output port a list of Strings representing the output port result.
   * @param serialization         The serialization properties
   *
   * @throws SaxonApiException
   * @throws UnsupportedEncodingException
   */
  static Map<String, List<XProcDocument>> setOutputPortsMappingToPipeline(
      XProcOutputPort[] outputPortsMapping,
      Processor processor,
      BufferingReceiver receiver,
      Map<String, List<ResultItem>> portsAndResults,
      final Map<String, String> serialization) throws SaxonApiException, UnsupportedEncodingException {
    Map<String, List<XProcDocument>> outputs = receiver.getOutputs();
    // With no mapping or no output, every port is returned untouched and nothing is written to
    // disk.
    if (outputPortsMapping == null || outputPortsMapping.length == 0 || outputs.isEmpty()) {
      // If none of the output ports are mapped => display all the output ports in sequence view and skip their saving.
      return outputs;
    }

    for (XProcOutputPort outputPort : outputPortsMapping) {
      String port = outputPort.getPortName();
      // Mapped ports are removed from the map. The returned map therefore holds only the unmapped
      // ports. A mapped port with no documents is dropped without being saved or shown.
      List<XProcDocument> removed = outputs.remove(port);
      if (removed == null || removed.isEmpty()) {
        continue;
      }

      processOutputPort(outputPort, removed, portsAndResults, processor, serialization);
    }

    return outputs;
  }

  /**
   * Process the found content for the given output port.
   *
   * @param outputPort            The output port on which we search for a mapping.
   * @param portContent           The output port found content.
   * @param portsAndResults       A Map that will contain for each output port a list of Strings representing the output port result.
   * @param processor             Processor to be used.
   * @param serialization         The serialization properties
   *
   * @throws SaxonApiException
   * @throws UnsupportedEncodingException
   */
  private static void processOutputPort(XProcOutputPort outputPort, List<XProcDocument> portContent,
      Map<String, List<ResultItem>> portsAndResults, Processor processor, Map<String, String> serialization)
      throws SaxonApiException, UnsupportedEncodingException {

    String port = outputPort.getPortName();
    String output = outputPort.getUrl();
    if (output != null) {
      output = output.trim();
      if (!output.isEmpty()) {

        // All documents of the port are joined into one file. forFile keeps the XML declaration in
        // their serialization.
        StringWriter sb = new StringWriter();
        for (XProcDocument xProcDocument : portContent) {
          sb.append(serializeXProcDocument(xProcDocument, processor, serialization, true));
        }

        // Save the output port content only if it isn't empty.
        if (sb.getBuffer().length() > 0) {
          try {
            // A write failure is only logged, so the port can still be shown in the sequence view.
            // This includes a directory that cannot be created, reported as MalformedURLException.
            IOUtil.saveInURLWithUTF8(resolveOutputURL(output), sb.toString());
          } catch (IOException e) {
            logger.error(e.getMessage(), e);
          }
        }
      }
    }

    // This runs whether or not a file was written.
    if (outputPort.showInSequenceView()) {
      // Read the port result as sequence.
      readPortAsSequence(port, portContent, portsAndResults, processor, serialization);
    }
  }

  /**
   * Process all the output ports of the pipeline and prepare them for showing in sequence view.
   *
   * @param outputs               All the output ports mapped to their content when the xproc process was run.
   * @param portsAndResults       A Map that will contain for each output port a list of Strings representing the output port result.
   * @param processor             Processor to be used.
   * @param serialization         The serialization properties
   *
   * @throws SaxonApiException
   * @throws UnsupportedEncodingException
   */
  static void defaultProcessOutputPorts(
      Map<String, List<XProcDocument>> outputs,
      Map<String, List<ResultItem>> portsAndResults,
      Processor processor,
      Map<String, String> serialization) throws SaxonApiException, UnsupportedEncodingException {
    if (outputs == null || outputs.isEmpty()) {
      return;
    }

    for (String port : outputs.keySet()) {
      readPortAsSequence(port, outputs.get(port), portsAndResults, processor, serialization);
    }
  }

  /**
   * Read the result of the given output port as a sequence of Strings.
   *
   * @param portName        The name of the output port.
   * @param portContent     The output port result.
   * @param portsAndResults A Map that will contain the read result of the output port.
   * @param processor       Processor to be used.
   * @param serialization   The serialization properties.
   *
   * @throws SaxonApiException
   * @throws UnsupportedEncodingException
   */
  private static void readPortAsSequence(String portName, List<XProcDocument> portContent,
      Map<String, List<ResultItem>> portsAndResults, Processor processor, Map<String, String> serialization)
      throws SaxonApiException, UnsupportedEncodingException {

    List<ResultItem> result = new ArrayList<>();
    for (XProcDocument doc : portContent) {
      String s = serializeXProcDocument(doc, processor, serialization, false);
      // Documents whose serialization is empty are not added.
      if (!s.isEmpty()) {
        result.add(new ResultItem((short) 0, s));
      }
    }

    // Any earlier result list for the same port name is replaced.
    portsAndResults.put(portName, result);
  }

  /**
   * Serialize the given XProcDocument.
   * @param doc           XProcDocument to serialize.
   * @param processor     Processor to be used.
   * @param serialization The serialization properties
   * @param forFile       Indicates if the serialized content is meant to be stored in a file or not.
   * @return              The serialized XProcDocument.
   */
  private static String serializeXProcDocument(XProcDocument doc, Processor processor, Map<String, String> serialization, boolean forFile) {
    try {
      Configuration config = null;

      XdmValue value = doc.getValue();

      // search for a node to get the configuration from
      SequenceIterator iter = value.getUnderlyingValue().iterate();
      Item item;
      while ((item = iter.next()) != null) {
        if (item instanceof NodeInfo) {
          config = ((NodeInfo)item).getConfiguration();
          // The iterator is closed early because only the first node is needed.
          iter.close();
          break;
        }
      }
      if (config == null) {
        config = Configuration.newConfiguration();
      }

      StringWriter sw = new StringWriter();
      StreamResult result = new StreamResult(sw);
      SerializationProperties properties = new SerializationProperties();
      // The adaptive method serializes any item kind, including atomic values and maps.
      properties.setProperty("method", "adaptive");
      properties.setProperty("indent", "yes");
      // Sequence-view text omits the XML declaration; file content keeps it.
      properties.setProperty("omit-xml-declaration", forFile ? "no" : "yes");

      // Set the custom properties.
      joinProperties(properties, serialization);

      // Set the properties of the document.
      Map<String, String> props = getSerializationProperties(doc);
      // Properties are applied in order: defaults, then caller properties, then the document's
      // own. A later value wins, e.g. document indent=no overrides caller indent=yes.
      joinProperties(properties, props);

      Receiver r = config.getSerializerFactory().getReceiver(result, properties);
      // A fresh iterator is needed because the first one was consumed or closed above.
      SequenceCopier.copySequence(value.getUnderlyingValue().iterate(), r);
      String output = sw.toString();
      // All trailing newlines are stripped, e.g. "<a/>\n\n" becomes "<a/>".
      while (output.endsWith("\n")) {
        output = output.substring(0, output.length() - 1);
      }
      return output;
    } catch (XPathException e) {
      // Return the toString of the XProcDocument.
    }

    // This is reached only when serialization throws XPathException.
    return doc.getValue().toString();
  }

  /**
   * Extract the serialization properties of a document.
   *
   * @param doc The document whose properties you want to extract.
   *
   * @return The properties.
   */
  public static Map<String, String> getSerializationProperties(XProcDocument doc) {
    Map<String, String> props = new HashMap<String, String>();

    if (doc != null) {
      XdmValue localSerialization = doc.getProperties().get(new QName("serialization"));
      if (localSerialization instanceof XdmMap) {
        XdmMap serializationMap = (XdmMap)localSerialization;
        if (!serializationMap.isEmptyMap()) {
          serializationMap.entrySet().forEach(entry -> {
            Object value = entry.getValue().getUnderlyingValue();
            // Boolean values become "yes"/"no", as serialization parameters expect, e.g. indent
            // true gives "yes". Other values use their string form.
            props.put(entry.getKey().getStringValue(), value instanceof BooleanValue
                ? (((BooleanValue) value).getBooleanValue() ? "yes" : "no") : entry.getValue().toString());
          });
        }
      }
    }
    return props;
  }

  /**
   * Set the properties from the second map in the first one.
   *
   * @param serialization     The map in which we want to set the properties.
   * @param properties        The properties we want to join.
   */
  private static void joinProperties(SerializationProperties serialization, Map<String, String> properties) {
    // Each key overwrites any value already set for it.
    if (!properties.isEmpty()) {
      properties.forEach((key, value) -> {
        serialization.setProperty(key, value);
      });
    }
  }

  /**
   * Transform the given String url to a URL object
   *
   * @param output The String URL that will be transformed to URL object.
   *
   * @return URL object created from the given String.
   */
  private static URL resolveOutputURL(String output) throws MalformedURLException {
    URL url = null;
    try {
      // The URL is built only to read its protocol and to ensure that folders exist. Nothing is
      // opened here.
      url = new URL(output);

      // Ensure parent directories exist for file:// URLs
      if ("file".equals(url.getProtocol())) {
        // Only file: URLs get parent folders created; other protocols are returned as they are.
        ensureParentDirectoryExists(new File(url.getPath()));
      }

      return url;
    } catch (MalformedURLException e) {
      // Add support for URIs without protocol, that represents a file path.
      if(e.getMessage().contains("no protocol:")) {
        File file = new File(output);
        ensureParentDirectoryExists(file);
        return file.toURI().toURL();
      }

      // Other malformed URLs propagate to the caller.
      throw e;
    }
  }

  /**
   * Ensures that the parent directory of the given file exists, creating it including all necessary parent directories if needed.
   *
   * @param file The file whose parent directory should exist.
   * @throws MalformedURLException If the directory does not exist and cannot be created.
   */
  private static void ensureParentDirectoryExists(File file) throws MalformedURLException {
    File parentDir = file.getParentFile();
    // A bare file name has no parent. Nothing is created then.
    if (parentDir != null && !parentDir.exists()) {
      if (!parentDir.mkdirs()) {
        // The failure is reported as MalformedURLException so it fits the caller's declared
        // exception.
        throw new MalformedURLException("Cannot create parent directories for: " + file.getPath());
      }
    }
  }

}
