/*
 * Integration tests for the XProc 1.0 transformer, built on the pipeline writing and transformer
 * creation of XProc1ITSupport. They cover validate's static errors, loading the class from a
 * classes folder, and mapping input, output, option and parameter ports in transform. They also
 * cover failure reporting, config files beside the jar and the host resolver's catalog. Message
 * locations are checked against pipelineURI, which the support class sets on each transformer
 * call. Tests that change system properties or the jar folder undo that in finally.
 */
package ro.dalvetec.xml.transformer.xproc.calabash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import ro.dalvetec.document.DocumentPositionedInfo;
import ro.dalvetec.exml.editor.results.iterator.ResultItem;
import ro.dalvetec.exml.editor.xmleditor.ErrorListException;
import ro.dalvetec.xml.transformer.xproc.api.XProcInputPort;
import ro.dalvetec.xml.transformer.xproc.api.XProcOption;
import ro.dalvetec.xml.transformer.xproc.api.XProcOutputPort;
import ro.dalvetec.xml.transformer.xproc.api.XProcParameter;
import ro.dalvetec.xml.transformer.xproc.api.XProcParametersPort;

/**
 * The jobs of an XProc 1.0 part, through its packaged jar. Both parts run these.
 */
public class XProcTransformerImplIT extends XProc1ITSupport {

  @Test
  public void validateGivesStaticErrorsWithCodePlaceAndLink() throws Exception {
    // A valid pipeline must give an empty list.
    assertEquals(List.of(), transformer("<p:output port='result'/>"
        + "<p:identity><p:input port='source'><p:inline><a/></p:inline></p:input></p:identity>").validate());

    XProcTransformerImpl transformer = transformer(
        "<p:output port='result'/>\n<p:identity>\n<p:input port='nosuch'/></p:identity>");
    DocumentPositionedInfo error = transformer.validate().get(0);
    assertEquals(2, error.getSeverity());
    // XProcErrorListener.error joins the code and the text with " : ".
    assertTrue(error.getMessage(), error.getMessage().startsWith("err:XS0010 : "));
    assertEquals(pipelineURI, error.getSystemID());
    assertEquals(3, error.getLine());
    // XProcErrorListener.error stores processErrorCode(code) as additional info, which is expected
    // to be the specification anchor for the code.
    assertEquals("http://www.w3.org/TR/xproc/#err.S0010", String.valueOf(error.getAdditionalInfo()));
  }

  @Test
  public void createdFromAClassesFolderAsWellAsFromTheJar() throws Exception {
    File jar = new File(XProcTransformerImpl.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    List<URL> classpath = new ArrayList<>(List.of(new File(jar.getParentFile(), "classes").toURI().toURL()));
    for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
      classpath.add(new File(entry).toURI().toURL());
    }
    // The platform loader as parent means the class comes only from this class path, with the
    // classes folder first.
    try (URLClassLoader loader = new URLClassLoader(classpath.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
      Class<?> fromClasses = loader.loadClass(XProcTransformerImpl.class.getName());
      assertEquals(classpath.get(0), fromClasses.getProtectionDomain().getCodeSource().getLocation());
      assertEquals(fromClasses, fromClasses.getConstructor().newInstance().getClass());
    }
  }

  @Test
  public void transformMapsPortsOptionsAndParameters() throws Exception {
    // The stylesheet copies the root element with parameters a and b added as attributes, which
    // shows which parameters reached each p:xslt.
    write("params.xsl", "<xsl:stylesheet xmlns:xsl='http://www.w3.org/1999/XSL/Transform' version='2.0'>"
        + "<xsl:param name='a'/><xsl:param name='b'/>"
        + "<xsl:template match='/*'><xsl:copy><xsl:attribute name='a' select='$a'/>"
        + "<xsl:attribute name='b' select='$b'/><xsl:copy-of select='@*, node()'/></xsl:copy></xsl:template>"
        + "</xsl:stylesheet>");
    // The primary parameter port feeds the last p:xslt implicitly, while more is piped only into
    // the p:xslt named more.
    XProcTransformerImpl transformer = transformer(
        "<p:input port='source' sequence='true'/>"
        + "<p:input port='extra'><p:inline><default/></p:inline></p:input>"
        + "<p:input port='parameters' kind='parameter' primary='true'/>"
        + "<p:input port='more' kind='parameter'/>"
        + "<p:output port='result' primary='true'/>"
        + "<p:output port='more-result'><p:pipe step='more' port='result'/></p:output>"
        + "<p:output port='extra-result'><p:pipe step='main' port='extra'/></p:output>"
        + "<p:option name='greeting' select=\"'Hello'\"/>"
        + "<p:serialization port='result' omit-xml-declaration='false'/>"
        + "<p:xslt name='more'><p:input port='source'><p:inline><more/></p:inline></p:input>"
        + "<p:input port='stylesheet'><p:document href='params.xsl'/></p:input>"
        + "<p:input port='parameters'><p:pipe step='main' port='more'/></p:input></p:xslt>"
        + "<p:wrap-sequence wrapper='all'><p:input port='source'><p:pipe step='main' port='source'/></p:input></p:wrap-sequence>"
        + "<p:add-attribute match='/*' attribute-name='greeting'>"
        + "<p:with-option name='attribute-value' select='$greeting'/></p:add-attribute>"
        + "<p:xslt><p:input port='stylesheet'><p:document href='params.xsl'/></p:input></p:xslt>");
    File out = new File(folder.getRoot(), "result.xml");

    // extra is mapped to no files, and "*" addresses the primary parameter port.
    Map<String, List<ResultItem>> results = transformer.transform(
        new XProcInputPort[] {
            new XProcInputPort("source", new String[] {
                write("one.xml", "<one/>").getPath(), write("two.xml", "<two/>").getPath()}),
            new XProcInputPort("extra", new String[0])},
        new XProcOutputPort[] {
            new XProcOutputPort("result", out.toURI().toString(), false),
            new XProcOutputPort("more-result", null, true)},
        new XProcOption[] {new XProcOption("", "greeting", "Hi")},
        new XProcParametersPort[] {
            new XProcParametersPort("*", new XProcParameter[] {new XProcParameter("", "a", "1")}),
            new XProcParametersPort("more", new XProcParameter[] {new XProcParameter("", "b", "2")})});

    String written = Files.readString(out.toPath());
    // p:serialization sets omit-xml-declaration to false for result, so the written file starts
    // with the XML declaration.
    assertTrue(written, written.startsWith("<?xml"));
    // Only a from the primary parameter port reaches the last p:xslt, so b stays empty; the option
    // override and the wrapping order also show here.
    assertTrue(written, written.contains("<all a=\"1\" b=\"\" greeting=\"Hi\"><one/><two/></all>"));
    // result went to a file and is absent, while the unmapped extra-result is still returned.
    assertEquals(Set.of("more-result", "extra-result"), results.keySet());
    // b reaches the p:xslt named more through the more parameter port.
    assertTrue(results.toString(), results.get("more-result").get(0).getContent().contains("b=\"2\""));
    // Mapping extra to an empty file list is expected to keep its inline default.
    assertEquals("<default/>", results.get("extra-result").get(0).getContent());
  }

  @Test
  public void transformFailureGivesCodeMessageExplanationAndPlace() throws Exception {
    // The code is in the XProc error namespace, so an explanation for it can be looked up and
    // appended.
    XProcTransformerImpl transformer = transformer("<p:output port='result'/>"
        + "<p:error xmlns:err='http://www.w3.org/ns/xproc-error' code='err:XD0030'>"
        + "<p:input port='source'><p:inline><message>Boom</message></p:inline></p:input></p:error>");
    try {
      transformer.transform(null, null, null, null);
      fail("p:error must fail the run");
    } catch (ErrorListException e) {
      DocumentPositionedInfo error = e.getErrors().get(0);
      // Built as in XProcErrorListener.error: the code, " : ", the error document's text, a space,
      // then the explanation.
      assertTrue(error.getMessage(), error.getMessage().startsWith("err:XD0030 : Boom It is a dynamic error"));
      assertEquals(pipelineURI, error.getSystemID());
      // Only the line being known is checked, that is, not the -1 used when a message has no node.
      assertNotEquals(-1, error.getLine());
      assertEquals(e.getErrors(), transformer.getLastTransformationMessages());
    }
  }

  @Test
  public void calabashAndSaxonConfigBesideTheJarAreRead() throws Exception {
    File jarFolder = new File(XProcTransformerImpl.class.getProtectionDomain().getCodeSource()
        .getLocation().toURI()).getParentFile();
    // The jar folder is not temporary, so these files are deleted in finally.
    File calabashConfig = new File(jarFolder, "calabash.config");
    File saxonConfig = new File(jarFolder, "saxon.config");
    try {
      Files.writeString(calabashConfig.toPath(),
          "<cc:xproc-config xmlns:cc='http://xmlcalabash.com/ns/configuration'>"
          + "<cc:default-system-property name='it.calabash.config' value='read'/></cc:xproc-config>");
      Files.writeString(saxonConfig.toPath(),
          "<configuration xmlns='http://saxon.sf.net/ns/configuration' edition='HE'><collations>"
          + "<collation uri='http://example.org/ci' lang='en' strength='primary'/></collations></configuration>");
      XProcTransformerImpl transformer = transformer(COMPARE_STEPS);
      // A compare result of 0 proves that saxon.config registered the collation, and the property
      // proves that calabash.config was read.
      assertEquals("<a same=\"0\"/>", result(transformer));
      assertEquals("read", System.getProperty("it.calabash.config"));
    } finally {
      calabashConfig.delete();
      saxonConfig.delete();
      System.clearProperty("it.calabash.config");
    }
  }

  @Test
  public void hostResolverFromInitializeResolvesThroughItsCatalog() throws Exception {
    write("doc.xml", "<mapped/>");
    File catalog = write("catalog.xml", "<catalog xmlns='urn:oasis:names:tc:entity:xmlns:xml:catalog'>"
        + "<uri name='http://example.org/doc.xml' uri='doc.xml'/></catalog>");
    // The catalog is supplied through the standard javax.xml.catalog.files property and cleared in
    // finally.
    System.setProperty("javax.xml.catalog.files", catalog.toURI().toString());
    try {
      XProcTransformerImpl transformer = transformer("<p:output port='result'/><p:identity>"
          + "<p:input port='source'><p:document href='http://example.org/doc.xml'/></p:input></p:identity>");
      // The catalog maps the document href to doc.xml in the temporary folder.
      assertEquals("<mapped/>", result(transformer));
    } finally {
      System.clearProperty("javax.xml.catalog.files");
    }
  }
}
