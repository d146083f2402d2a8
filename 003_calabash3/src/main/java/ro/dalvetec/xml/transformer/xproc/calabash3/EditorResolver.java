package ro.dalvetec.xml.transformer.xproc.calabash3;

import javax.xml.transform.Source;

/**
 * XML Entity resolver.
 */
public interface EditorResolver {

  /**
   * Resolves the XML entity
   * 
   * @param href The entity being referenced.
   * @param base The base URI used to resolve relative URIs in href.
   * @return The resolved source.
   */
  public Source resolve(final String href, final String base);

}
