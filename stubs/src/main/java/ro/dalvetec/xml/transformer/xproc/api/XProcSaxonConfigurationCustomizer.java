/*
 * Stands in for the host XML editor's API, which is not served anywhere.
 */
package ro.dalvetec.xml.transformer.xproc.api;

import net.sf.saxon.Configuration;

/**
 * The editor's customizer of the Saxon configuration that a transformer uses.
 */
public interface XProcSaxonConfigurationCustomizer {

  /**
   * @param configuration The Saxon configuration to customize.
   */
  void customizeSaxonConfiguration(Configuration configuration);
}
