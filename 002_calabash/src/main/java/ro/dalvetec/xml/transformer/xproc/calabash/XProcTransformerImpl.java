package ro.dalvetec.xml.transformer.xproc.calabash;

import com.xmlcalabash.core.XProcConfiguration;
import com.xmlcalabash.core.XProcException;
import com.xmlcalabash.core.XProcRuntime;
import com.xmlcalabash.runtime.XPipeline;
import com.xmlcalabash.util.Input;
import com.xmlcalabash.util.LogOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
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

import net.sf.saxon.Configuration;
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
import ro.dalvetec.xml.transformer.xproc.api.XProcSaxonConfigurationCustomizer;
import ro.dalvetec.xml.transformer.xproc.api.XProcTransformerInterface;

/**
 * XProc transformer implementation for Calabash (XML Calabash processor).
 * 
 */
public class XProcTransformerImpl implements XProcTransformerInterface{
  /**
   * The XProc pipeline URI.
   */
  protected String pipelineURI;
  /**
   * The fully qualified compiled classname URI resolver.
   */
  private String uriResolverClass;
  /**
   * The fully qualified compiled classname entity resolver.
   */
  private String entityResolverClass;
  /**
   * Folder of the jar containing this class.
   */
  private String jarFolder;
  /**
   * Calabash configuration stored into file.
   */
  private File calabashConfigFile;
  /**
   * Saxon configuration customizer.
   */
  private XProcSaxonConfigurationCustomizer saxonConfigurationCustomizer;
  /**
   * The last transformation messages: errors. exceptions, warnings...
   */
  private final Set<DocumentPositionedInfo> transformationMessages = new LinkedHashSet<DocumentPositionedInfo>();

  /**
   * Constructor.
   */
  public XProcTransformerImpl() {
    // Try reading the jar folder that contains this class
    URL classURL = getClass().getResource(
        "/ro/dalvetec/xml/transformer/xproc/calabash/XProcTransformerImpl.class");
    // Only a class loaded from a jar gives a jar folder. For
    // "jar:file:/opt/lib/x.jar!/ro/.../XProcTransformerImpl.class", the text between "jar:" and
    // '!' is "file:/opt/lib/x.jar", whose parent is "/opt/lib". Otherwise jarFolder stays null,
    // and no calabash.config or saxon.config is looked up.
    if (classURL != null && "jar".equals(classURL.getProtocol())) {
      String classURLString = classURL.toExternalForm();
      try {
        URL u = new URL(classURLString.substring(
            "jar:".length(), classURLString.indexOf('!')));
        File f = URLUtil.getAbsoluteFileFromFileUrl(u);
        if (f != null) {
          // Save jar folder.
          jarFolder = f.getParent();
        }
      } catch (MalformedURLException e) {
        // Should not happen
      }
    }
  }

  @Override
  public void setCalabashConfigFile(File configFile) {
    calabashConfigFile = configFile;
  }

  @Override
  public void setSaxonConfigurationCustomizer(
      XProcSaxonConfigurationCustomizer customizer) {
    this.saxonConfigurationCustomizer = customizer;
  }
  
  @Override
  public List<DocumentPositionedInfo> validate(){
    // Returns null rather than an empty list when no pipeline has been initialized.
    if(pipelineURI == null){
      return null;
    }
    final Set<DocumentPositionedInfo> dpis = new LinkedHashSet<DocumentPositionedInfo>();
    // Validation gets its own runtime with logging off; its listener reports into dpis, not into
    // transformationMessages.
    final XProcRuntime runtime = prepareRuntime(true, dpis);
    AccessController.doPrivileged(new PrivilegedAction<Object>() {
      @Override
      public Object run() {
        try {
          runtime.load(new Input(pipelineURI));
        } catch (Exception t) {
          // An XProcException is never added here. Any other exception is added only when the
          // listener has collected nothing, so a listener-reported failure is not listed twice.
          if (dpis.isEmpty() && !(t instanceof XProcException)) {
            dpis.add(XProcUtils.processException(t, runtime, pipelineURI, false));
          }
          return null;
        } finally {
          // The runtime is closed whether or not loading succeeded.
          runtime.close();
        }
        return null;
      }
    });
    return new ArrayList<DocumentPositionedInfo>(dpis);
  }
  
  /**
   * Prepare the XProc runtime.
   * 
   * @param forValidation We are validating the transformation scenario.
   * @param dpis A set of errors to store possible runtime preparation errors.
   * 
   * 
   * @return The calabash runtime.
   */
  private XProcRuntime prepareRuntime(boolean forValidation, final Set<DocumentPositionedInfo> dpis) {
    final File saxonConfig = getSaxonConfigFile();
    XProcConfiguration config = AccessController
        .doPrivileged(new PrivilegedAction<XProcConfiguration>() {
          @Override
          public XProcConfiguration run() {
            // The system property is process-wide, so it is set or removed on every call. Without
            // the removal, a Saxon config from an earlier call would still apply when no
            // saxon.config exists now.
            String saxonConfigProp = "com.xmlcalabash.saxon-configuration";
            if (saxonConfig != null) {
              // Set the system property for Saxon configuration
              System.setProperty(saxonConfigProp, saxonConfig.toString());
            } else {
              // Remove the property
              System.getProperties().remove(saxonConfigProp);
            }
            return saxonConfig != null ? new XProcConfiguration(
                new Input(saxonConfig.toURI().toASCIIString(), Input.Type.XML))
                : new XProcConfiguration(true);
          }
        });
    // The Calabash config file is parsed before the resolver defaults. Its resolvers win only if
    // it parsed successfully and set them; otherwise the class names from initialize apply.
    boolean configured = loadCalabashConfigFile(config);
    if (forValidation) {
      // Disable Calabash logging
      config.logOpt = LogOptions.OFF;
    }
    if (!configured || config.uriResolver == null) {
      config.uriResolver = uriResolverClass;
    }
    if (!configured || config.entityResolver == null) {
      config.entityResolver = entityResolverClass;
    }

    return AccessController.doPrivileged(new PrivilegedAction<XProcRuntime>() {
      @Override
      public XProcRuntime run() {
        // The listener reports into the given set. For a transformation, that set is
        // transformationMessages, so runtime errors are seen by the error check before running.
        final XProcRuntime runtimeLocal = new XProcRuntime(config);
        XProcErrorListener errListener = new XProcErrorListener(dpis,
            runtimeLocal, pipelineURI);
        runtimeLocal.setMessageListener(errListener);
        return runtimeLocal;
      }
    });
  }

  /**
   * Load the existing Calabash configuration file.
   * 
   * @param config The config to configure.
   * @return <code>true</code> if the config was configured correctly.
   */
  private boolean loadCalabashConfigFile(XProcConfiguration config) {
    boolean configured = false;
    File calabashConfig = getCalabashConfigFile();
    if(calabashConfig != null){
      // Any failure reading or parsing the file is swallowed. It yields false, so the resolver
      // defaults still apply.
      try {
        String cfgURI = URLUtil.correct(calabashConfig).toString();
        SAXSource source = new SAXSource(
            new InputSource(cfgURI));
        DocumentBuilder builder = config.getProcessor().newDocumentBuilder();
        XdmNode doc = builder.build(source);
        config.parse(doc);
        configured = true;
      } catch (Exception e) {
        // ignore
      }
    }
    return configured;
  }

  /**
   * Get the calabash configuration file.
   * 
   * @return The calabash configuration file or <code>null</code>.
   */
  private File getCalabashConfigFile() {
    // An explicitly set file always wins, even if it does not exist. Otherwise calabash.config
    // next to the jar is used, if present.
    if (calabashConfigFile == null && jarFolder != null) {
      File f = new File(jarFolder, "calabash.config");
      if (f.exists()) {
        return f;
      }
    }
    return calabashConfigFile;
  }
  
  /**
   * Get saxon configuration file. It must be situated in the same folder as
   * the jar containing this class and must have the name saxon.config
   * 
   * @return The saxon configuration file, <code>null</code> otherwise.
   */
  private File getSaxonConfigFile() {
    File cfgFile = null;
    if (jarFolder != null) {
      File f = new File(jarFolder, "saxon.config");
      if (f.exists()) {
        cfgFile = f;
      }
    }
    return cfgFile;
  }

  @Override
  public Map<String, List<ResultItem>> transform(XProcInputPort[] inputPortsMapping,
      XProcOutputPort[] outputPortsMapping, XProcOption[] options,
      XProcParametersPort[] parameters) throws Exception {
    // Messages from the previous run are dropped, so getLastTransformationMessages reflects only
    // this call.
    transformationMessages.clear();
    if (pipelineURI == null) {
      throw new IllegalArgumentException("Pipeline not specified.");
    }
    // A set of errors and info to collect XProc runtime preparation errors.
    final XProcRuntime runtime = prepareRuntime(false, transformationMessages);
    // A map containing the results for all sequence ports.
    Map<String, List<ResultItem>> portsAndResults = new TreeMap<>();
    XPipeline pipeline = null;
    boolean throwList = false;
    // Collects Saxon's standard error output
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      pipeline = runtime.load(new Input(pipelineURI, Input.Type.XML));
      Configuration saxonConfiguration = runtime.getConfiguration()
          .getProcessor().getUnderlyingConfiguration();
      // Saxon's standard error goes into the buffer so "Error near" messages can be turned into
      // positioned errors. The finally block echoes it to System.err.
      saxonConfiguration.setStandardErrorOutput(new PrintStream(baos));
      if (saxonConfigurationCustomizer != null) {
        // Customize Saxon configuration.
        saxonConfigurationCustomizer
            .customizeSaxonConfiguration(saxonConfiguration);
      }
      // If preparing or loading the runtime reported errors, the pipeline is not run, and the
      // collected messages are thrown after the runtime is closed.
      if (!DocumentPositionedInfoUtil.hasErrorsOrHigher(
          new ArrayList<DocumentPositionedInfo>(transformationMessages))) {
        // The list of input port names defined in XProc pipeline.
        Set<String> initialInputPorts = pipeline.getInputs();
        
        // XProc parameters : the ports and the values of the input document
        XProcPipelineUtil.setPortParametersToPipeline(parameters, pipeline);

        // XProc options
        XProcPipelineUtil.setOptionsToPipeline(options, pipeline);

        // Mapping of the pipeline ports and list of URLs for input ports.
        XProcPipelineUtil.setInputPortsMappingToPipeline(inputPortsMapping, 
            pipeline, initialInputPorts, runtime);
        
        // run it
        pipeline.run();

        // Mapping of the pipeline ports and list of URLs for output ports.
        Set<String> outputUnmappedPortNames = XProcPipelineUtil.setOutputPortsMappingToPipeline(
            outputPortsMapping, pipeline, runtime, portsAndResults);

        // Read the unmapped output ports as sequences
        XProcPipelineUtil.defaultProcessOutputPorts(outputUnmappedPortNames, pipeline, runtime, 
            portsAndResults);
      } else {
        throwList = true;
      }
    } catch (Exception t) {
      // Saxon's captured output is parsed only if it holds "Error near"; it is then added before
      // the exception's own message.
      if(baos.size() > 0){
        String messages = baos.toString();
        // Search for Saxon's error messages.
        if(messages.contains("Error near")){
          transformationMessages.addAll(XProcUtils.processErrors(messages, pipelineURI));
        }
      }
      final DocumentPositionedInfo dpi = XProcUtils.processException(t, runtime, pipelineURI, false);
      transformationMessages.add(dpi);
      // The thrown list carries every collected message plus the original exception as cause.
      throw new ErrorListException(
          new ArrayList<DocumentPositionedInfo>(transformationMessages), null,
          t);
    } finally {
      // Just deallocate the resources associated with the runtime. 
      runtime.close();
      if (baos.size() > 0) {
        System.err.println(baos.toString());
      }
    }
    
    // Thrown only after the finally block, so the runtime is already closed.
    if (throwList) {
      // The transformation was not performed because of previous errors/messages.
      throw new ErrorListException(
              new ArrayList<DocumentPositionedInfo>(transformationMessages));
    }
    return portsAndResults;
  }
  
  @Override
  public List<DocumentPositionedInfo> getLastTransformationMessages() {
    return new ArrayList<DocumentPositionedInfo>(transformationMessages);
  }
  
  @Override
  public void initialize(String pipelineURI, String uriResolverClassName,
      String entityResolverClassName) {
    this.pipelineURI = pipelineURI;
    this.uriResolverClass = uriResolverClassName;
    this.entityResolverClass = entityResolverClassName;
  }
  
  @Override
  public boolean supportsValidation() {
    return true;
  }
}
