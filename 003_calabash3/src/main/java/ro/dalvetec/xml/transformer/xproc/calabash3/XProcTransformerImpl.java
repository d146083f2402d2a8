/*
 * Runs XProc 3 pipelines through XML Calabash, either to validate one (parse it and build its
 * runtime, without running it) or to transform with it (parse, run, and gather each output port's
 * documents as result items). initialize must come first, since it stores the pipeline URI and the
 * resolver class name that every later call reads. Each validate or transform call builds a fresh
 * XmlCalabash in prepareCalabash. That step also sets the processor and catalog resolver fields
 * that resolve and the output handling then use. Messages gather into ordered, duplicate-free
 * sets, and the transform set stays readable after the run.
 */
package ro.dalvetec.xml.transformer.xproc.calabash3;

import com.xmlcalabash.XmlCalabash;
import com.xmlcalabash.XmlCalabashBuilder;
import com.xmlcalabash.config.ConfigurationLoader;
import com.xmlcalabash.datamodel.DeclareStepInstruction;
import com.xmlcalabash.documents.XProcDocument;
import com.xmlcalabash.exceptions.XProcException;
import com.xmlcalabash.io.DocumentManager;
import com.xmlcalabash.parsers.xpl.XplParser;
import com.xmlcalabash.runtime.XProcPipeline;
import com.xmlcalabash.runtime.XProcRuntime;
import com.xmlcalabash.runtime.api.RuntimePort;
import com.xmlcalabash.util.BufferingReceiver;
import com.xmlcalabash.util.Verbosity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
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

import javax.xml.transform.Source;

import net.sf.saxon.Configuration;
import net.sf.saxon.s9api.Processor;

import org.xmlresolver.XMLResolver;
import org.xmlresolver.XMLResolverConfiguration;

import ro.dalvetec.basic.util.URLUtil;
import ro.dalvetec.document.DocumentPositionedInfo;
import ro.dalvetec.document.DocumentPositionedInfoUtil;
import ro.dalvetec.exml.editor.results.iterator.ResultItem;
import ro.dalvetec.exml.editor.xmleditor.ErrorListException;
import ro.dalvetec.xml.transformer.xproc.api.XProc3TransformerInterface;
import ro.dalvetec.xml.transformer.xproc.api.XProcInputPort;
import ro.dalvetec.xml.transformer.xproc.api.XProcOption;
import ro.dalvetec.xml.transformer.xproc.api.XProcOutputPort;
import ro.dalvetec.xml.transformer.xproc.api.XProcParametersPort;
import ro.dalvetec.xml.transformer.xproc.api.XProcSaxonConfigurationCustomizer;
import ro.dalvetec.xml.transformer.xproc.calabash3.messages.CalabashMessagePrinter;

/**
 * XProc transformer implementation using Calabash 3.
 */
public class XProcTransformerImpl
	implements XProc3TransformerInterface, EditorResolver {

	
	/**
	 * Set by initialize; while null, validate returns null and transform throws
	 * IllegalArgumentException.
	 */
	protected String pipelineURI;
	
	/**
	 * URI resolver class name.
	 */
	private String uriResolverClassName;
	
	/**
	 * Transformation messages.
	 */
	private final Set<DocumentPositionedInfo> transformationMessages = new LinkedHashSet<DocumentPositionedInfo>();
	
	/**
	 * Folder in which this class is located.
	 */
	private String jarFolder;
	/**
	 * Customizer.
	 */
	private XProcSaxonConfigurationCustomizer saxonConfigurationCustomizer;
	/**
	 * Current Saxon Processor.
	 */
	private Processor processor;
	/**
	 * Resolver class.
	 */
	private Class<?> uriResolverClass;
	/**
	 * Resolver object.
	 */
	private Object uriResolver;
	/**
	 * Calabash config file.
	 */
	private File calabashConfigFile;
	
	/**
	 * Constructor.
	 */
	public XProcTransformerImpl() {
		// When loaded from a jar, the URL looks like jar:file:/x/lib/a.jar!/ro/..., so the text
		// between "jar:" and '!' is file:/x/lib/a.jar and jarFolder becomes /x/lib. Outside a jar,
		// or on a malformed URL, jarFolder stays null and no config files are looked up beside it.
		URL classURL = getClass().getResource("/ro/dalvetec/xml/transformer/xproc/calabash3/XProcTransformerImpl.class");
		if (classURL != null && "jar".equals(classURL.getProtocol())) {
			String classURLString = classURL.toExternalForm();
			try {
				URL u = new URL(classURLString.substring("jar:".length(), classURLString.indexOf('!')));
				File f = URLUtil.getAbsoluteFileFromFileUrl(u);
				if (f != null) {
					jarFolder = f.getParent();
				}
			} catch (MalformedURLException e) {
			}
		}
	}
	
	@Override
	public void setCalabashConfigFile(File configFile) {
		// An explicit file here takes precedence over a calabash.config found in the jar folder.
		this.calabashConfigFile = configFile;
	}
	
	/**
	 * @param customizer The new customizer.
	 */
	public void setSaxonConfigurationCustomizer(XProcSaxonConfigurationCustomizer customizer) {
		this.saxonConfigurationCustomizer = customizer;
	}
	
  @Override
	public List<DocumentPositionedInfo> validate() {
    // Insertion order is kept and equal messages from the error listener and the exception handler
    // collapse into one.
    Set<DocumentPositionedInfo> dpis = new LinkedHashSet<DocumentPositionedInfo>();
	  
	  if(pipelineURI == null) {
	    return null;
	  }
	  
	  AccessController.doPrivileged(new PrivilegedAction<Object>() {
      @Override
      public Object run() {
        try {
          // The XProcErrorListener installed here adds reported problems straight into dpis while
          // parsing.
          XmlCalabash calabash = prepareCalabash(true, dpis);
          XplParser parser = calabash.newXProcParser();
          
          // The catalog resolver is tried first; a null result means the pipeline URI is parsed as
          // given.
          Source source = resolve(pipelineURI, null);
          if (source != null) {
         	  // Building the runtime performs the pipeline's static checks; nothing is executed.
         	  parser.parse(source).runtime();
          } else {
          	parser.parse(pipelineURI).runtime();
          }
        } catch (Exception t) {
          // An XProcException thrown after the listener has already put entries in dpis adds
          // nothing more; any other exception, or one with dpis still empty, is converted to an
          // error entry.
          if (dpis.isEmpty() || !(t instanceof XProcException)) {
            dpis.add(XProcUtils.processException(t, pipelineURI, false));
          }
        }
        return null;
      }
    });
	  
	
	  
	  return new ArrayList<DocumentPositionedInfo>(dpis);
	}
	
  /**
	 * Prepare the Calabash object for execution.
	 * 
	 * @param forValidation <code>true</code> if we prepare it for validation,
	 *                      otherwise it is for transformation.
	 * @param dpis The set where are objects are added when a pipeline initialization error occurs.
	 * 
	 * @return Calabash instance.
	 */
  private XmlCalabash prepareCalabash(
      boolean forValidation,
      Set<DocumentPositionedInfo> dpis) {
		// A loaded calabash config supplies the builder; when there is none or loading fails,
		// defaults are used.
		XmlCalabashBuilder builder = loadCalabashConfigFile();
		if (builder == null) {
		  builder = new XmlCalabashBuilder();
		}
		// Printer and reporter are replaced even on a builder loaded from a config file, so
		// messages always reach dpis.
		builder.getMessagePrinter().set(new CalabashMessagePrinter());
		builder.getMessageReporter().set(new XProcErrorListener(dpis, pipelineURI));
		
		// A saxon.config is only looked for in the folder holding the jar.
		File saxonConfig = getSaxonConfigFile();
		if (saxonConfig != null) {
		  builder.getSaxonConfigurationFile().set(saxonConfig);
		}
		
		builder.getConfigurers().add(new XProcConfigurer(saxonConfigurationCustomizer));
		
    if (forValidation) {
      builder.getVerbosity().set(Verbosity.WARN);
    }
    
    // Select XML catalog resolver.
    try {
      // The resolver class is loaded and instantiated on every call and must offer a no-argument
      // constructor, getCatalogFiles returning a list of strings, and resolve(String, String). If
      // any reflective step throws one of the caught exceptions, the trace is printed and the
      // builder keeps its own document manager.
      uriResolverClass = Class.forName(uriResolverClassName);
      uriResolver = uriResolverClass
          .getDeclaredConstructor().newInstance();
      Method getCatalogFilesMethod =
          uriResolverClass.getMethod("getCatalogFiles");
      List<String> catalogFiles =
          (List<String>) getCatalogFilesMethod.invoke(uriResolver);

      // Set resolver on document manager.
      builder.getDocumentManager().set(
          new DocumentManager(new XMLResolver(new XMLResolverConfiguration(
          catalogFiles))));
    } catch (ClassNotFoundException | IllegalAccessException | InstantiationException
        | NoSuchMethodException | SecurityException | IllegalArgumentException
        | InvocationTargetException e) {
      e.printStackTrace();
    }
    
		XmlCalabash xmlCalabash = builder.build();
		// Overwritten on each preparation; transform passes this processor to the input and output
		// helpers.
		processor = xmlCalabash.getSaxonConfiguration().getProcessor();
		
		return xmlCalabash;
	}
  
  @Override
  public Source resolve(String href, String base) {
    // Delegates reflectively to the resolver created in prepareCalabash, so that must have run
    // first. Reflection failures are printed and give null, which callers treat as "use the URI
    // directly".
    try {
      Method resolveMethod =
          uriResolverClass.getMethod("resolve", String.class, String.class);
      return (Source) resolveMethod.invoke(uriResolver, href, base);
    } catch (IllegalAccessException | NoSuchMethodException | SecurityException
        | IllegalArgumentException | InvocationTargetException e) {
      e.printStackTrace();
    }
    return null;
  }

	/**
	 * Load custom configuration.
	 * 
	 * @return A custom XmlCalabashBuilder.
	 */
  private XmlCalabashBuilder loadCalabashConfigFile() {
    // Exceptions from the loader are swallowed so a bad config falls back to a default builder.
    File calabashConfig = getCalabashConfigFile();
    if (calabashConfig != null) {
      try {
        ConfigurationLoader loader = new ConfigurationLoader();
        return loader.load(calabashConfig);
      } catch (Exception e) {
      }
    }
    return null;
  }
  
  /**
   * @return A calabash config XML file.
   */
  private File getCalabashConfigFile() {
    // Order of choice: the explicitly set file, otherwise an existing calabash.config in the jar
    // folder, otherwise null.
    if (calabashConfigFile == null) {
      if (jarFolder != null) {
        File f = new File(jarFolder, "calabash.config");
        if (f.exists()) {
          return f;
        }
      }
    }
    return calabashConfigFile;
  }

  /**
   * @return the saxon.config file.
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
	public Map<String, List<ResultItem>> transform(
	      XProcInputPort[] inputPortsMapping,
	      XProcOutputPort[] outputPortsMapping,
	      XProcOption[] options,
	      XProcParametersPort[] parameters) throws Exception {
	  
	  // Cleared first so getLastTransformationMessages reports only this run; the listener created
	  // in prepareCalabash writes into this same set.
	  transformationMessages.clear();
	  if (pipelineURI == null) {
	    throw new IllegalArgumentException("Pipeline not specified.");
	  }
	  
	  XmlCalabash xmlCalabash = prepareCalabash(false, transformationMessages);

	  // Result of transformation containing the content of each port of the pipeline.
	  Map<String, List<ResultItem>> portsAndResults = new TreeMap<String, List<ResultItem>>();
	  
	  // The error-level case is thrown only after the finally block has echoed Saxon's output.
	  boolean throwList = false;
	  ByteArrayOutputStream baos = new ByteArrayOutputStream();
	  try {
      Configuration saxonConfiguration = xmlCalabash.getSaxonConfiguration().getConfiguration();
      // Saxon's standard error is captured so its "Error near" reports can be turned into
      // positioned messages on failure.
      saxonConfiguration.setStandardErrorOutput(new PrintStream(baos));
      if (saxonConfigurationCustomizer != null) {
        // The customizer is also applied to the built configuration, in addition to being passed
        // to XProcConfigurer.
        saxonConfigurationCustomizer.customizeSaxonConfiguration(saxonConfiguration);
      }

      DocumentManager manager = xmlCalabash.getDocumentManager();
      
      // Prepare pipeline.
      XplParser parser = xmlCalabash.newXProcParser();
      DeclareStepInstruction declareStep;
      
      Source source = resolve(pipelineURI, null);
      if (source != null) {
        declareStep = parser.parse(source);
      } else {
        declareStep = parser.parse(pipelineURI);
      }
      
      XProcRuntime runtime = declareStep.runtime();
      XProcPipeline pipeline = runtime.executable();
      BufferingReceiver receiver = new BufferingReceiver();
      pipeline.setReceiver(receiver);

      // Errors recorded by the listener while parsing or building the runtime stop the pipeline
      // from running.
      if(!DocumentPositionedInfoUtil.hasErrorsOrHigher(
          new ArrayList<DocumentPositionedInfo>(transformationMessages))) {
        // Checking was OK, set input, options and run the script

        XProcPipelineUtil.setInputPortsMappingToPipeline(
            inputPortsMapping, pipeline, manager, processor, this);
        XProcPipelineUtil.setOptionsToPipeline(options, pipeline);
        pipeline.run();

        // The first document on the primary port supplies the serialization properties used for
        // all outputs; with no primary port or no documents there, doc is null.
        String primaryPortName = getPrimaryPortName(pipeline);
        List<XProcDocument> primaryDocs = primaryPortName == null? null:
          receiver.getOutputs().get(primaryPortName);
        XProcDocument doc = primaryDocs == null || primaryDocs.isEmpty()? null: primaryDocs.get(0);
        Map<String, String> serialization = 
            XProcPipelineUtil.getSerializationProperties(doc);
        // Explicitly mapped output ports are processed first, and the returned outputs then go
        // through the default handling.
        Map<String, List<XProcDocument>> outputs =
            XProcPipelineUtil.setOutputPortsMappingToPipeline(
                outputPortsMapping, processor, receiver,
                portsAndResults, serialization);
        XProcPipelineUtil.defaultProcessOutputPorts(outputs, portsAndResults, processor,
          serialization);
      } else {
        throwList = true;
      }
    } catch (Exception t) {
      // Captured Saxon text is split into one error per "Error near" block before the exception
      // itself is added, and everything is thrown with the original cause.
      if (baos.size() > 0) {
        // Parse messages.
        String messages = baos.toString();
        if (messages.contains("Error near")) {
          // Errors reported on the Saxon error output.
          transformationMessages.addAll(XProcUtils.processErrors(messages, pipelineURI));
        }
      }
      DocumentPositionedInfo dpi = XProcUtils.processException(t, pipelineURI, false);
      transformationMessages.add(dpi);
      throw new ErrorListException(new ArrayList<DocumentPositionedInfo>(transformationMessages), null, t);
    } finally {
      // Captured output is echoed to System.err whether the run succeeded or failed.
      if (baos.size() > 0) {
        System.err.println(baos.toString());
      }
    }

    // Errors found before running are thrown without a cause, as a plain list.
    if (throwList) {
    	throw new ErrorListException(new ArrayList<DocumentPositionedInfo>(transformationMessages));
    }
    
    // A TreeMap, so results are ordered by port name.
    return portsAndResults;
	}
	
  /**
   * Returns the name of the primary ouput port of the given pipeline. 
   * 
   * @param declaredPipeline The pipeline to get the ouput port name from.
   * 
   * @return The name of the primary ouput port of the given pipeline.
   */
  private String getPrimaryPortName(XProcPipeline declaredPipeline) {
    // Returns the first port marked primary in the manifold's iteration order, or null if none is.
    Map<String, RuntimePort> outputManifold = declaredPipeline.getOutputManifold();
    for (String port : outputManifold.keySet()) {
      if(outputManifold.get(port).getPrimary()) {
        return port;
      }
    }
    
    return null;
  }

  @Override
	public List<DocumentPositionedInfo> getLastTransformationMessages() {
		return new ArrayList<DocumentPositionedInfo>(transformationMessages);
	}

	@Override
	public void initialize(String pipelineURI, String uriResolverClassName, String entityResolverClassName) {
	  // Must be called before validate or transform; the resolver class is only loaded later,
	  // inside prepareCalabash.
	  this.pipelineURI = pipelineURI;
		this.uriResolverClassName = uriResolverClassName;
	}

	@Override
	public boolean supportsValidation() {
		return true;
	}
}
