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
 * The util class for pipeline parameters, options, documents input and output.
 */
final class XProcPipelineUtil {
	
	/**
	 * Private constructor.
	 */
	private XProcPipelineUtil(){
		// Any call fails, including one made through reflection.
		throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
	}
	
	/**
	 * Configure pipeline's parameters.
	 * 
	 * @param portParameters      Step's parameters.
	 * @param pipeline            The executable pipeline.
	 */
	static void setPortParametersToPipeline(XProcParametersPort[] portParameters, 
	    XPipeline pipeline) {
		// A null or empty array leaves the pipeline untouched, and a port whose parameter array is
		// null or empty is skipped.
		if(portParameters != null && portParameters.length != 0){
			for (XProcParametersPort portParams : portParameters) {
				XProcParameter[] parameters = portParams.getParameters();
				if(parameters != null && parameters.length > 0){
					// Get the port name
					String port = portParams.getPortName();
					// "*" becomes a null port, which setParameterToPipeline sends to the
					// pipeline-wide overload instead of a named port.
					if("*".equals(port)){
							// This are parameters to be used with * port name
							port = null;
					}
			  	// Set the parameters with the right port
			  	for (XProcParameter param : parameters) {
			  		// Set this parameter to the right port
			  		setParameterToPipeline(param, port, pipeline);
			  	}
				}
			}
		}
	}

	/**
	 * Sets the given parameter to the right port or to the entire pipeline
	 * 
	 * @param param     The parameter to set.
	 * @param port      The port on which the parameter must be set.
	 *                  It can be null if is a general parameter.
	 * @param pipeline  The pipeline.
	 */
	private static void setParameterToPipeline(XProcParameter param, String port,
	    XPipeline pipeline) {
		
		// A parameter with a null value is not set at all, so it is never passed as an empty
		// string.
		String value = param.getValue();
		if(value == null) {
		  return;
		}
		// The QName has an empty prefix; only the namespace URI and local name identify it.
		QName name = new QName("", param.getNamespaceURI(), param.getLocalName());
		if(port == null){
			 pipeline.setParameter(name, new RuntimeValue(value));
		} else {
		  pipeline.setParameter(port, name, new RuntimeValue(value));
		}
   
  }

	/**
	 * Set the given options by the user to the given pipeline.
	 * 
	 * @param options   The pipeline's options.
	 * @param pipeline  The pipeline to set to.
	 */
	static void setOptionsToPipeline(XProcOption[] options, XPipeline pipeline){
		// Options whose value is null are skipped. The rest are passed as plain string values with
		// the two extra arguments left null.
		if (options != null && options.length != 0) {
			for (XProcOption option : options) {
				if (option.getValue() != null) {
					pipeline.passOption(new QName("", 
					    option.getNamespaceURI(), option.getLocalName()),
					        new RuntimeValue(option.getValue(), null, null));
				}

			}
		}
	}

	/**
	 * Setup pipeline input ports.
	 * 
	 * @param inputPortsMapping  The input ports specified.
	 * @param pipeline           The execution pipeline object.
	 * @param initialInputPorts  The input ports from the pipeline file.
	 * @param runtime            The pipeline runtime, used to parse the documents.
	 * 
	 * @throws SaxonApiException if input cannot be written to 'pipeline'.
	 */
	static void setInputPortsMappingToPipeline(XProcInputPort[] inputPortsMapping, 
	    XPipeline pipeline, Set<String> initialInputPorts, XProcRuntime runtime) throws SaxonApiException {
		// Process input ports
		if (inputPortsMapping != null && inputPortsMapping.length != 0) {
			// Mappings for ports the loaded pipeline does not declare, and ports with no URLs, are
			// ignored; those ports keep whatever input they had.
			if (initialInputPorts != null && !initialInputPorts.isEmpty()) {
				for (XProcInputPort inputPort : inputPortsMapping) {
					// check the condition
					if (initialInputPorts.contains(inputPort.getPortName()) && portHasInputs(inputPort)) {
						setInputsToPipeline(inputPort, pipeline, runtime);
					}
				}
			}
		}
	}

	/**
	 * Check if the input port has some input specified text or file.
	 * 
	 * @param inputPort  The input port.
	 * 
	 * @return <code>true</code> if the input port has some inputs.
	 */
	private static boolean portHasInputs(XProcInputPort inputPort) {
		String[] urls = inputPort.getUrls();
		return urls != null && urls.length > 0;
	}

	/**
	 * Sets the inputs from the given port to the given pipeline.
	 * 
	 * @param inputPort  The given input port.
	 * @param pipeline   The pipeline to set to.
	 * @param runtime    The pipeline runtime.
	 * 
	 * @throws SaxonApiException if the input cannot be written.
	 */
	private static void setInputsToPipeline(XProcInputPort inputPort, 
	    XPipeline pipeline, XProcRuntime runtime) throws SaxonApiException {
		// Clearing first makes the listed URLs replace the port's input instead of adding to it.
		// If every entry is blank, the port ends up cleared with no documents.
		pipeline.clearInputs(inputPort.getPortName());
		XdmNode doc = null;
		for (String uri : inputPort.getUrls()) {
			uri = uri.trim();
			// Each "-" entry parses another document from standard input.
			if ("-".equals(uri)) {
				SAXSource source = new SAXSource(new InputSource(System.in));

				DocumentBuilder builder = runtime.getProcessor().newDocumentBuilder();
				// parse document
				doc = builder.build(source);
			} else if(uri.length() > 0){
			  // Relative URIs resolve against the current working directory.
			  doc = runtime.parse(uri, URIUtils.cwdAsURI().toASCIIString());
			} else {
			  // Skip blank entries
			  continue;
			}
			// add document into the pipline
			pipeline.writeTo(inputPort.getPortName(), doc);
		}
	
	}

	/**
	 * Configure the output ports of pipeline, to the output files.
	 * 
	 * @param outputPortsMapping  The output ports specification.
	 * @param pipeline            The pipeline to configure.
	 * @param runtime             XProc compiler.
	 * @param portsAndResults     All result items mapped by port names.
	 * 
	 * @return Ports names to which no output parameter was mapped.
	 * 
	 * @throws SaxonApiException if output cannot be written from 'pipeline'.
	 * @throws UnsupportedEncodingException if the encoding associated with the current piped
	 * stream is not supported.
	 */
	static Set<String> setOutputPortsMappingToPipeline(XProcOutputPort[] outputPortsMapping,
	    XPipeline pipeline, XProcRuntime runtime, Map<String, List<ResultItem>> portsAndResults) throws SaxonApiException, UnsupportedEncodingException {
		// Mapped ports are removed from this set as they are processed, and what remains is
		// returned as the unmapped ports.
		Set<String> outputPorts = pipeline.getOutputs();
		if (outputPortsMapping != null && outputPortsMapping.length != 0) {
			if (!outputPorts.isEmpty()) {
				for (XProcOutputPort outputPort : outputPortsMapping) {
				  String port = outputPort.getPortName();
					// remove succeeds only the first time, so a port mapped twice is processed
					// once. Names the pipeline does not declare do nothing.
					if (outputPorts.remove(port)) {
						// Process the outputs
						processOutputPort(outputPort, pipeline, runtime, portsAndResults);
					}
				}
			}
		}
		// With no mappings, every output port is returned for default processing.
		return outputPorts;
	}

	/**
	 * Process the given output port.
	 * 
	 * @param outputPort  The specified output.
	 * @param pipeline    The executable pipeline.
	 * @param runtime     The runtime.
	 * @param portsAndResults All result items mapped by port names.
	 * 
	 * @throws SaxonApiException if the output cannot be written.
	 * @throws UnsupportedEncodingException if the encoding associated with the current piped
	 * stream is not supported.
	 */
	private static void processOutputPort(XProcOutputPort outputPort, 
	    XPipeline pipeline, XProcRuntime runtime, Map<String, List<ResultItem>> portsAndResults)
			throws SaxonApiException, UnsupportedEncodingException {
	  String port = outputPort.getPortName();
		// Get the serialization parameters
  	Serialization serial = pipeline.getSerialization(port);
  	
  	// URL to write the output
  	String output = outputPort.getUrl();
  	// A null or blank URL writes no file, but the port may still be shown in the sequence view.
  	if (output != null) {
  	  output = output.trim();
  		// have to write the output 
  		if (!output.isEmpty()) {
  			WritableDocument wdoc = new WritableDocument(runtime, output, serial);
  			// read from pipeline
  			fromPipelineToDocument(pipeline, port, wdoc);
  		}
  	}
  	
  	// Show into sequence view
  	if (outputPort.showInSequenceView()) {
    	ReadablePipe rpipe = pipeline.readFrom(port);
      // Allows the port to yield several documents.
      rpipe.canReadSequence(true);
      List<ResultItem> result = new ArrayList<>();
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      while (rpipe.moreDocuments()) {
        // The buffer is shared, so it is reset per document. Each ResultItem then holds exactly
        // one serialized document, and documents that serialize to nothing are dropped.
        baos.reset();
        WritableDocument wdoc = new WritableDocument(runtime, null, serial, baos);
        wdoc.write(rpipe.read());
        if(baos.size() > 0){
          result.add(newResultItem(baos.toByteArray(), serial));
        }
      }
      // Replaces any earlier result list stored for this port.
      portsAndResults.put(port, result);
    }
	}
	
	/**
	 * Read from pipeline output and write it to document.
	 * 
	 * @param pipeline  Pipeline to read from.
	 * @param port      The output port.
	 * @param wdoc      Writable document.
	 * 
	 * @throws SaxonApiException if the output cannot be read.
	 */
	private static void fromPipelineToDocument(XPipeline pipeline, 
	    String port, WritablePipe wdoc) throws SaxonApiException {
		ReadablePipe rpipe = pipeline.readFrom(port);
		while (rpipe.moreDocuments()) {
			wdoc.write(rpipe.read());
		}
	}

	/**
	 * Serialize the rest of output ports in memory
	 * and show their content into result sequence view.
	 * 
	 * @param outputPorts        The output ports to configure. This can be null.
	 * @param pipeline           The executable pipeline.
	 * @param runtime            The runtime.
	 * @param portsAndResults    All result items mapped by port names.
	 * 
	 * @throws SaxonApiException if output cannot be written from 'pipeline'.
	 * @throws UnsupportedEncodingException if the encoding associated with the current piped
	 * stream is not supported.
	 */
	static void defaultProcessOutputPorts(Set<String> outputPorts, 
	    XPipeline pipeline, XProcRuntime runtime, 
	        Map<String, List<ResultItem>> portsAndResults) throws SaxonApiException, UnsupportedEncodingException {
		// Unlike the sequence view path, all documents from one port are serialized into the same
		// buffer and become a single ResultItem.
		if(outputPorts != null && !outputPorts.isEmpty()){
		  ByteArrayOutputStream baos = new ByteArrayOutputStream();
		  for (String port : outputPorts) {
        // Reset per port so one port's output never leaks into the next.
        baos.reset();
			  // Get the serialization parameters
	  		Serialization serial = pipeline.getSerialization(port);
	  		WritableDocument wdoc = new WritableDocument(runtime, null, serial, baos);
	  		// read from pipeline
	  		fromPipelineToDocument(pipeline, port, wdoc);
	  		List<ResultItem> result = new ArrayList<>();
	  		if(baos.size() > 0){
	  		  result.add(newResultItem(baos.toByteArray(), serial));
	  		}
	  		// A port that produced no bytes still gets an entry, with an empty list.
	  		portsAndResults.put(port, result);
      }
		}
	}
	
	/**
	 * @return A new result item with the given data.
	 * 
	 * @throws UnsupportedEncodingException If the encoding associated with the current piped
	 * stream is not supported.
	 */
	private static ResultItem newResultItem(byte[] data, Serialization serial) throws UnsupportedEncodingException{
	  // The bytes are decoded with the same serialization settings that WritableDocument used to
	  // encode them.
	  return new ResultItem((short) 0, new String(data, getEncoding(serial)));
	}
	
	/**
	 * Get the encoding from the serialization options.
	 * 
	 * @param serial Serialization options.
	 * 
	 * @return  The encoding, "UTF-8" if none is specified.
	 */
	private static String getEncoding(Serialization serial){
	  String encoding = null;
	  if(serial != null){
	    encoding = serial.getEncoding();
	  }
	  // Falls back to "UTF-8" when there are no serialization settings or they name no encoding.
	  return encoding != null ? encoding : "UTF-8";
  }
}
