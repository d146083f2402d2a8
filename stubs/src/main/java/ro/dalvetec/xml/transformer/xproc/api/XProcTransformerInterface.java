/*
 * Stands in for the host XML editor's API, which is not served anywhere.
 */
package ro.dalvetec.xml.transformer.xproc.api;

import java.io.File;
import java.util.List;
import java.util.Map;

import ro.dalvetec.document.DocumentPositionedInfo;
import ro.dalvetec.exml.editor.results.iterator.ResultItem;

/**
 * An XProc transformer that the editor loads by class name to validate and run pipelines.
 */
public interface XProcTransformerInterface {

  /**
   * Set the pipeline and the class names of the resolvers that the transformer uses.
   *
   * @param pipelineURL The pipeline URL.
   * @param uriResolverClassName The URI resolver class name.
   * @param entityResolverClassName The entity resolver class name.
   */
  void initialize(String pipelineURL, String uriResolverClassName, String entityResolverClassName);

  /**
   * @return The errors and warnings of the pipeline, <code>null</code> if there is no pipeline.
   */
  List<DocumentPositionedInfo> validate();

  /**
   * Run the pipeline.
   *
   * @param inputPortsMapping The documents of the input ports. Can be null.
   * @param outputPortsMapping Where the output ports go. Can be null.
   * @param options The pipeline's options. Can be null.
   * @param parameters The parameters by port. Can be null.
   *
   * @return The result items, keyed by output port name.
   *
   * @throws Exception An ErrorListException with the messages when the run fails.
   */
  Map<String, List<ResultItem>> transform(XProcInputPort[] inputPortsMapping,
      XProcOutputPort[] outputPortsMapping, XProcOption[] options,
      XProcParametersPort[] parameters) throws Exception;

  /**
   * @return The messages of the last transformation.
   */
  List<DocumentPositionedInfo> getLastTransformationMessages();

  /**
   * @return <code>true</code> if the transformer can validate pipelines.
   */
  boolean supportsValidation();

  /**
   * Set the calabash.config file the user chose. Ignored by transformers that don't read one.
   *
   * @param configFile The configuration file.
   */
  default void setCalabashConfigFile(File configFile) {
  }

  /**
   * Set the customizer of the transformer's Saxon configuration. Ignored by transformers
   * that don't offer it.
   *
   * @param customizer The customizer.
   */
  default void setSaxonConfigurationCustomizer(XProcSaxonConfigurationCustomizer customizer) {
  }
}
