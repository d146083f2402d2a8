package ro.dalvetec.xml.transformer.xproc.calabash3;

import com.xmlcalabash.XmlCalabashBuilder;
import com.xmlcalabash.spi.Configurer;

import net.sf.saxon.Configuration;

import ro.dalvetec.xml.transformer.xproc.api.XProcSaxonConfigurationCustomizer;

/**
 * This class allow you to configure the Calabash XProc processor.
 */
public class XProcConfigurer implements Configurer {

  /**
   * Inteface used to configure the internal Saxon processor.
   */
  private XProcSaxonConfigurationCustomizer customizer;

  /**
   * Constructor.
   * 
   * @param customizer Saxon configuration customizer
   */
  public XProcConfigurer(XProcSaxonConfigurationCustomizer customizer) {
    this.customizer = customizer;
  }

  /**
   * No builder settings are changed; this configurer only acts through configureSaxon.
   */
  @Override
  public void configure(XmlCalabashBuilder builder) {}

  @Override
  public void configureSaxon(Configuration conf) {
    // A null customizer is allowed and leaves the Saxon configuration untouched.
    if (customizer != null) {
      customizer.customizeSaxonConfiguration(conf);
    }
  }
}
