/*
 * Stands in for the host XML editor's resolver, which is not served anywhere.
 */
package ro.dalvetec.host;

import java.io.File;
import java.net.URI;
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
 * are those of the "javax.xml.catalog.files" system property, read by the JDK's catalog
 * resolver. What no catalog maps resolves to <code>null</code>, so the caller goes on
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
   * @return The JDK's resolver on the catalog files, <code>null</code> if there are none.
   */
  private CatalogResolver catalogResolver() {
    List<String> files = getCatalogFiles();
    if (files.isEmpty()) {
      return null;
    }
    URI[] catalogs = new URI[files.size()];
    for (int i = 0; i < catalogs.length; i++) {
      URI uri = URI.create(files.get(i));
      catalogs[i] = uri.isAbsolute() ? uri : new File(files.get(i)).toURI();
    }
    CatalogFeatures features = CatalogFeatures.builder()
        .with(CatalogFeatures.Feature.RESOLVE, "continue").build();
    return CatalogManager.catalogResolver(features, catalogs);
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
