package ro.dalvetec.xml.transformer.xproc.calabash;

import com.xmlcalabash.core.XProcConfiguration;
import com.xmlcalabash.core.XProcException;
import com.xmlcalabash.core.XProcRuntime;
import com.xmlcalabash.runtime.XPipeline;
import com.xmlcalabash.util.Input;
import com.xmlcalabash.util.LogOptions;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.transform.sax.SAXSource;

import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.XdmNode;

import org.xml.sax.InputSource;

import ro.dalvetec.basic.util.URLUtil;
import ro.dalvetec.document.DocumentPositionedInfo;
import ro.dalvetec.document.DocumentPositionedInfoUtil;
import ro.dalvetec.exml.editor.results.iterator.ResultItem;
import ro.dalvetec.exml.editor.xmleditor.ErrorListException;
import ro.dalvetec.xml.transformer.xproc.api.XProcInputPort;
import ro.dalvetec.xml.transformer.xproc.api.XProcOption;
import ro.dalvetec.xml.transformer.xproc.api.XProcOutputPort;
import ro.dalvetec.xml.transformer.xproc.api.XProcParametersPort;
import ro.dalvetec.xml.transformer.xproc.api.XProcTransformerInterface;

/**
 * XProc Transformer Implementation
 */
public class XProcTransformerImpl implements XProcTransformerInterface {

  /**
   * The URI of the pipeline.
   */
  protected String pipelineURI;
  
  /**
   * The URI resolver class.
   */
  private String uriResolverClass;
  
  /**
   * The entity resolver.
   */
  private String entityResolverClass;
  
  /**
   * The status messages corresponding to the last transformation.
   */
  private final Set<DocumentPositionedInfo> transformationMessages = new LinkedHashSet<>();
  
  /**
   * Cached jar file location.
   */
  private String jarFolder;
  
  /**
   * Create a transformer for the pipeline requested.
   */
  public XProcTransformerImpl() {
    // Finds the folder of the jar holding this class, where the config files are looked up. For
    // example, "jar:file:/a/b/x.jar!/ro/.../XProcTransformerImpl.class" gives "/a/b". Outside a
    // jar, jarFolder stays null.
    URL classURL =
        getClass().getResource("/ro/dalvetec/xml/transformer/xproc/calabash/XProcTransformerImpl.class");
    if (classURL != null && "jar".equals(classURL.getProtocol())) {
      String classURLString = classURL.toExternalForm();
      try {
        // Strips the "jar:" prefix and everything from '!'. A malformed result leaves jarFolder
        // null, so no config files are used.
        URL u = new URL(classURLString.substring("jar:".length(), classURLString.indexOf('!')));
        File f = URLUtil.getAbsoluteFileFromFileUrl(u);
        if(f != null) {
          jarFolder = f.getParent();
        }
      } catch (MalformedURLException e) {
      }
    }
  }
  
  /**
   * Validate the pipeline of this transformer.
   * 
   * @return List of positioned information related to pipeline. This can be a 
   * warning or a validation error. <code>null</code> if there is no specified pipeline.
   */
  @Override
  public List<DocumentPositionedInfo> validate() {
    // Null means there is nothing to validate; an empty list means the pipeline had no messages.
    if(pipelineURI == null) {
      return null;
    }
    final Set<DocumentPositionedInfo> dpis = new LinkedHashSet<>();
    
    // Prepare the XProc runtime this pipeline to validate.
    final XProcRuntime runtime = prepareRuntime(true, dpis);
    
    AccessController.doPrivileged(new PrivilegedAction<Object>() {
      @Override
      public Object run() {
        try {
          // Load the pipeline
          runtime.load(new Input(pipelineURI));
        } catch (Exception t) {
          // No error is louder than one error.
          if (dpis.isEmpty() && !(t instanceof XProcException)) {
            // Adds nothing once any message has been collected, and never adds an XProcException,
            // so this path contributes at most one entry.
            dpis.add(XProcUtils.processException(t, runtime, pipelineURI, false));
          }
        } finally {
          // The runtime is closed whether loading succeeds or fails.
          runtime.close();
        }
        
        return null;
      }
    });
      
    // The copy keeps the order in which messages were reported.
    return new ArrayList<>(dpis);
  }
  
  /**
   * Prepare the XProc runtime environment for both validation and transformation.
   * 
   * @param forValidation True if for validation.
   * @param dpis Validation messages collector.
   * 
   * @return The configured runtime.
   */
  private XProcRuntime prepareRuntime(boolean forValidation, Set<DocumentPositionedInfo> dpis) {
    final File saxonConfig = getSaxonConfigFile();
    
    /**
     * Try to set the Saxon config file.
     */
    final XProcConfiguration config = AccessController.doPrivileged(new PrivilegedAction<XProcConfiguration>() {
      @Override
      public XProcConfiguration run() {
        String saxonConfigProp = "com.xmlcalabash.saxon-configuration";
        if(saxonConfig != null) {
          // The system property is JVM-wide. It is set or removed on every call so a value from an
          // earlier call does not linger.
          System.setProperty(saxonConfigProp, saxonConfig.toString());
        } else {
          System.getProperties().remove(saxonConfigProp);
        }
        
        return saxonConfig != null ? new XProcConfiguration(new Input(saxonConfig.toURI().toASCIIString(), Input.Type.XML))
            : new XProcConfiguration(true);
      }
    });
    
    // The Calabash config is parsed after the Saxon config has built the configuration.
    boolean configured = loadCalabashConfigFile(config);
    if(forValidation){
      // Logging is switched off for validation only.
      config.logOpt = LogOptions.OFF;
    }
    // Resolver classes from initialize are used only when no Calabash config was loaded or the
    // config names none, so the config file takes precedence.
    if(!configured || config.uriResolver == null) {
      config.uriResolver = uriResolverClass;
    }
    if(!configured || config.entityResolver == null) {
      config.entityResolver = entityResolverClass;
    }
    
    return AccessController.doPrivileged(new PrivilegedAction<XProcRuntime>() {
      @Override
      public XProcRuntime run() {
        // create the runtime and attach the messages listener
        XProcRuntime runtime = new XProcRuntime(config);
        // The listener collects messages into the given set; for transform this is
        // transformationMessages.
        XProcErrorListener errListener = new XProcErrorListener(dpis, runtime, pipelineURI);
        runtime.setMessageListener(errListener);
        return runtime;
      }
    });
  }
  
  /**
   * Try to load the Calabash config file.
   * 
   * @param config Configuration to set to.
   * 
   * @return <code>true</code> if the configuration file has been loaded.
   */
  private boolean loadCalabashConfigFile(XProcConfiguration config) {
    // Any exception, whether from a missing file or a malformed one, results in false.
    boolean configured = false;
    File calabashConfig = getCalabashConfigFile();
    if(calabashConfig != null) {
      try {
        String cfgURI = URLUtil.correct(calabashConfig).toString();
        // extract data from config file
        SAXSource source = new SAXSource(new InputSource(cfgURI));
        DocumentBuilder builder = config.getProcessor().newDocumentBuilder();
        XdmNode doc = builder.build(source);
        config.parse(doc);
        configured = true;
      } catch (Exception t) {
        // Probably not found. It's fine.
      }
    }
    return configured;
  }
  
  /**
   * Get Calabash configuration file location. It tries to see if inside Oxygen jar folder
   * exists a calabash.config file.
   * 
   * @return The file location or <code>null</code>.
   */
  private File getCalabashConfigFile() {
    // Null when the jar folder is unknown or the file does not exist.
    if(jarFolder != null) {
      File f = new File(jarFolder, "calabash.config");
      if(f.exists()) {
        return f;
      }
    }
    return null;
  }
  
  /**
   * Get Saxon processor configuration file location. It tries to see if inside Oxygen jar folder
   * exists a saxon.config file.
   * 
   * @return Saxon configuration file.
   */
  private File getSaxonConfigFile() {
    File cfgFile = null;
    if(jarFolder != null) {
      File f = new File(jarFolder, "saxon.config");
      if(f.exists()) {
        cfgFile = f;
      }
    }
    return cfgFile;
  }

  /**
   * Run the pipeline with the given input ports, output ports, options
   * and parameters.
   * 
   * @param inputPortsMapping Input ports corresponding to any custom input,
   *          can be null.
   * @param outputPortsMapping Output ports to print the output. Can be null.
   * @param options Pipeline's global options. Can be null.
   * @param parameters Parameters of the pipeline. Can be null.
   * 
   * @return The result items of the pipeline, keyed by output port binding names.
   * 
   * @throws Exception IllegalArgument or Runtime exception or from Calabash
   */
  @Override
  public Map<String, List<ResultItem>> transform(final XProcInputPort[] inputPortsMapping,
            final XProcOutputPort[] outputPortsMapping, final XProcOption[] options,
                final XProcParametersPort[] parameters) throws Exception {
    // clear last transformation messages
    transformationMessages.clear();
    // Messages are already cleared, so a call without a pipeline leaves an empty message list.
    if (pipelineURI == null) {
      throw new IllegalArgumentException("Pipeline not specified.");
    }

    final XProcRuntime runtime = prepareRuntime(false, transformationMessages);
    // A TreeMap returns the results ordered by port name.
    final Map<String, List<ResultItem>> portsAndResults = new TreeMap<String, List<ResultItem>>();
    try {
      // Load the pipeline
      XPipeline pipeline = runtime.load(new Input(pipelineURI, Input.Type.XML));
      // If loading produced error-level messages, the pipeline is not run and an empty map is
      // returned without throwing.
      if (!DocumentPositionedInfoUtil.hasErrorsOrHigher(new ArrayList<>(transformationMessages))) {
        // Captured before any input is bound; only these ports accept mapped inputs.
        Set<String> initialInputPorts = pipeline.getInputs();

        // Process the parameters
        XProcPipelineUtil.setPortParametersToPipeline(parameters, pipeline);

        // Process the options
        XProcPipelineUtil.setOptionsToPipeline(options, pipeline);

        // Check the input ports.
        XProcPipelineUtil.setInputPortsMappingToPipeline(
            inputPortsMapping, pipeline,
            initialInputPorts, runtime);
        // Run the pipeline
        pipeline.run();

        // Outputs must be read after run and before the runtime is closed in finally.
        Set<String> outputNames = XProcPipelineUtil.setOutputPortsMappingToPipeline(
              outputPortsMapping, pipeline, runtime, portsAndResults);
        
        // Process the output ports which are still unused and add them to the results
        XProcPipelineUtil.defaultProcessOutputPorts(outputNames, pipeline, runtime, portsAndResults);
      }
    } catch (Exception t) {
      DocumentPositionedInfo dpi = XProcUtils.processException(t, runtime, pipelineURI, false);
      // Skips a message equal to one the listener already reported.
      if(!transformationMessages.contains(dpi)){
        transformationMessages.add(dpi);
      }
      // The same messages stay available through getLastTransformationMessages.
      throw new ErrorListException(new ArrayList<>(transformationMessages), null, t);
    } finally {
      runtime.close(); 
    }
    return portsAndResults;
  }
  
  /**
   * Get the last messages of the transformation.
   * 
   * @return Detailed exception for last transformation, will be filled only if
   *         something goes wrong while performing the latter transformation,
   *         empty list otherwise.
   */
  @Override
  public List<DocumentPositionedInfo> getLastTransformationMessages() {
    // A copy, so callers cannot change the stored messages.
    return new ArrayList<DocumentPositionedInfo>(transformationMessages);
  }
  
  /**
   * Initialise the Pipeline from the given URI.
   * 
   * @param pipelineURL              The pipeline URL.
   * @param uriResolverClassName     Name of the uri resolver class
   * @param entityResolverClassName  Name of the entity resolver class
   */
  @Override
  public void initialize(String pipelineURL, String uriResolverClassName, String entityResolverClassName) {
    // Nothing is checked here. A null pipeline makes validate return null and transform throw.
    pipelineURI = pipelineURL;
    uriResolverClass = uriResolverClassName;
    entityResolverClass = entityResolverClassName;
  }
  
  /**
   * @return true, because this implementation provides the validation feature.
   */
  @Override
  public boolean supportsValidation() {
    return true;
  }
}
