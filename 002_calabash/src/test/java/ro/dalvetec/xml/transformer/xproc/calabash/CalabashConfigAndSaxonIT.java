/*
 * Integration tests for three features: a Calabash configuration file chosen on the transformer, a
 * Saxon configuration customizer, and turning Saxon's textual error output into positioned
 * messages. They reuse the pipeline writing and transformer creation of XProc1ITSupport. The
 * configuration test sees its effect through a system property that the config declares, so it
 * clears that property afterwards.
 */
package ro.dalvetec.xml.transformer.xproc.calabash;

import static org.junit.Assert.assertEquals;

import java.util.List;

import net.sf.saxon.expr.sort.SimpleCollation;

import org.junit.Test;

import ro.dalvetec.document.DocumentPositionedInfo;

/**
 * What only this XProc 1.0 part offers: the calabash.config that the user chose, the host's
 * Saxon customizer and Saxon's "Error near" output as messages.
 */
public class CalabashConfigAndSaxonIT extends XProc1ITSupport {

  @Test
  public void calabashConfigSetByTheHostIsRead() throws Exception {
    XProcTransformerImpl transformer = transformer(COMPARE_STEPS);
    // The configuration declares a default system property, so finding it set after validate shows
    // that this file was loaded.
    transformer.setCalabashConfigFile(write("chosen.config",
        "<cc:xproc-config xmlns:cc='http://xmlcalabash.com/ns/configuration'>"
        + "<cc:default-system-property name='it.chosen.config' value='read'/></cc:xproc-config>"));
    try {
      transformer.validate();
      assertEquals("read", System.getProperty("it.chosen.config"));
    } finally {
      // Cleared in finally so the property does not leak into later tests in the same JVM.
      System.clearProperty("it.chosen.config");
    }
  }

  @Test
  public void saxonCustomizerWorksOnTheRuntimeConfiguration() throws Exception {
    XProcTransformerImpl transformer = transformer(COMPARE_STEPS);
    transformer.setSaxonConfigurationCustomizer(configuration -> configuration.registerCollation(
        "http://example.org/ci", new SimpleCollation("http://example.org/ci", String.CASE_INSENSITIVE_ORDER)));
    // COMPARE_STEPS compares 'a' with 'A' under the registered case-insensitive collation, so 0
    // (equal) comes back only if the customizer reached the runtime's Saxon configuration.
    assertEquals("<a same=\"0\"/>", result(transformer));
  }

  @Test
  public void saxonErrorOutputBecomesPositionedErrors() {
    List<DocumentPositionedInfo> errors = XProcUtils.processErrors(
        "Error near {$x} on line 5 column 12 of style.xsl:\n  XPST0008: Variable x has not been declared\n"
        + "Error near {f()}\n  XPST0017: Cannot find a 0-argument function named f()",
        "file:/work/pipeline.xpl");
    assertEquals(2, errors.size());
    DocumentPositionedInfo placed = errors.get(0);
    assertEquals("Error near {$x} on line 5 column 12 of style.xsl:\n  XPST0008: Variable x has not been declared",
        placed.getMessage());
    assertEquals("file:/work/style.xsl:5:12", placed.getSystemID() + ":" + placed.getLine() + ":" + placed.getColumn());
    DocumentPositionedInfo unplaced = errors.get(1);
    // The second block names no line or file, so it is expected to sit on the pipeline URI with -1
    // for line and column.
    assertEquals("file:/work/pipeline.xpl:-1:-1", unplaced.getSystemID() + ":" + unplaced.getLine() + ":" + unplaced.getColumn());
  }
}
