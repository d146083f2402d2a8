/*
 * Stands in for the host XML editor's resolver, which is not served anywhere.
 */
package ro.dalvetec.host;

import java.util.ArrayList;
import java.util.List;

import javax.xml.catalog.CatalogFeatures;
import javax.xml.catalog.CatalogManager;
import javax.xml.catalog.CatalogResolver;
import javax.xml.transform.Source;
import javax.xml.transform.URIResolver;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * The resolver that the editor hands to the transformers by class name. Its XML catalogs
 * are those of the "javax.xml.catalog.files" system property (absolute URIs, separated by
 * ';'), read by the JDK's catalog resolver. What no catalog maps resolves to <code>null</code>, so the caller goes on
 * with the URI itself.
 */
public class HostResolver implements URIResolver, EntityResolver {

  /**
   * @return The catalog files, from the "javax.xml.catalog.files" system property.
   */
  public List<String> getCatalogFiles() {
    List<String> files = new ArrayList<>();
    String property = System.getProperty(CatalogFeatures.Feature.FILES.getPropertyName());
    if (property != null) {
      for (String file : property.split(";")) {
        if (!file.isBlank()) {
          files.add(file.trim());
        }
      }
    }
    return files;
  }

  /**
   * @return The JDK's resolver, which reads the catalog files of the same system property,
   * <code>null</code> if there are none.
   */
  private CatalogResolver catalogResolver() {
    if (getCatalogFiles().isEmpty()) {
      return null;
    }
    return CatalogManager.catalogResolver(CatalogFeatures.builder()
        .with(CatalogFeatures.Feature.RESOLVE, "continue").build());
  }

  @Override
  public Source resolve(String href, String base) {
    CatalogResolver resolver = catalogResolver();
    return resolver != null ? resolver.resolve(href, base) : null;
  }

  @Override
  public InputSource resolveEntity(String publicId, String systemId) {
    CatalogResolver resolver = catalogResolver();
    return resolver != null ? resolver.resolveEntity(publicId, systemId) : null;
  }
}
