/*
 * Integration tests that drive the XProc 3.0 transformer through its public methods. These are
 * initialize with the host resolver, validate, transform with port and option arrays, and the
 * Calabash and Saxon configuration hooks. Each test writes its pipeline into a JUnit temporary
 * folder through transformer, which also records the pipeline URI so that message locations can be
 * checked against it. Tests that set JVM system properties or drop config files beside the jar
 * undo them in finally blocks, because both outlive the test.
 */
package ro.dalvetec.xml.transformer.xproc.calabash3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.saxon.expr.sort.SimpleCollation;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ro.dalvetec.document.DocumentPositionedInfo;
import ro.dalvetec.exml.editor.results.iterator.ResultItem;
import ro.dalvetec.exml.editor.xmleditor.ErrorListException;
import ro.dalvetec.host.HostResolver;
import ro.dalvetec.xml.transformer.xproc.api.XProcInputPort;
import ro.dalvetec.xml.transformer.xproc.api.XProcOption;
import ro.dalvetec.xml.transformer.xproc.api.XProcOutputPort;

/**
 * The jobs of the XProc 3.0 part, through its packaged jar.
 */
public class XProcTransformerImplIT {

  /**
   * JUnit creates the folder before each test and deletes it after, so every test gets its own
   * pipeline.xpl and inputs.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** The URI of the last pipeline written. */
  private String pipelineURI;

  /**
   * Overwrites a file of the same name, which lets each call to transformer reuse pipeline.xpl.
   */
  private File write(String name, String content) throws IOException {
    File file = new File(folder.getRoot(), name);
    Files.writeString(file.toPath(), content);
    return file;
  }

  /**
   * @param steps The pipeline's content, from its second line on.
   *
   * @return A transformer on the pipeline, with the host's resolver.
   */
  private XProcTransformerImpl transformer(String steps) throws IOException {
    pipelineURI = write("pipeline.xpl", "<p:declare-step xmlns:p='http://www.w3.org/ns/xproc' version='3.0' name='main'>\n"
        + steps + "</p:declare-step>").toURI().toString();
    return transformerOn(pipelineURI);
  }

  /**
   * @param pipeline The pipeline URL.
   *
   * @return A transformer on it, with the host's resolver.
   */
  private static XProcTransformerImpl transformerOn(String pipeline) {
    XProcTransformerImpl transformer = new XProcTransformerImpl();
    transformer.initialize(pipeline, HostResolver.class.getName(), HostResolver.class.getName());
    return transformer;
  }

  /**
   * @return What the run gives on the "result" port.
   */
  private static String result(XProcTransformerImpl transformer) throws Exception {
    // With null for all four arrays no port, option or parameter is mapped, so the result port
    // comes back in the returned map and its first item's content is returned.
    return transformer.transform(null, null, null, null).get("result").get(0).getContent();
  }

  @Test
  public void validateGivesStaticErrorsWithCodeExplanationPlaceAndLink() throws Exception {
    // A valid pipeline must give an empty list, not null.
    assertEquals(List.of(), transformer("<p:output port='result'/><p:identity><p:with-input><a/></p:with-input></p:identity>")
        .validate());

    XProcTransformerImpl transformer = transformer("<p:output port='result'/>\n<p:nosuchstep/>");
    DocumentPositionedInfo error = transformer.validate().get(0);
    assertEquals(2, error.getSeverity());
    // The message is expected to start with the error QName followed by " at ", and to include the
    // specification's explanation of that code.
    assertTrue(error.getMessage(), error.getMessage().startsWith("err:XS0044 at "));
    assertTrue(error.getMessage(), error.getMessage().contains("It is a static error if any step contains an atomic step"));
    assertEquals(pipelineURI, error.getSystemID());
    assertEquals(3, error.getLine());
    // The additional info holds the specification anchor for the code.
    assertEquals("http://www.w3.org/TR/xproc/#err.S0044", String.valueOf(error.getAdditionalInfo()));

    error = transformer("<p:output port='result'/>\n<p:identity>").validate().get(0);
    assertTrue(error.getMessage(), error.getMessage().startsWith("err:XD0049 "));
    // split returns one more piece than there are occurrences, so a result of 1 means the code
    // appears exactly once rather than being repeated inside the parser's own text.
    assertEquals(1, error.getMessage().split("err:XD0049").length - 1);
    assertEquals(3, error.getLine());
  }

  @Test
  public void createdFromAClassesFolderAsWellAsFromTheJar() throws Exception {
    // The class under test is loaded from the jar, and the classes folder next to it goes first on
    // a new class path.
    File jar = new File(XProcTransformerImpl.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    List<URL> classpath = new ArrayList<>(List.of(new File(jar.getParentFile(), "classes").toURI().toURL()));
    for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
      classpath.add(new File(entry).toURI().toURL());
    }
    // The parent is the platform loader, not the application loader, so the class can only come
    // from this class path, where the classes folder wins.
    try (URLClassLoader loader = new URLClassLoader(classpath.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
      Class<?> fromClasses = loader.loadClass(XProcTransformerImpl.class.getName());
      // Proves that the class came from the classes folder and not from the jar.
      assertEquals(classpath.get(0), fromClasses.getProtectionDomain().getCodeSource().getLocation());
      // The no-argument constructor must also work when the class is loaded this way.
      assertEquals(fromClasses, fromClasses.getConstructor().newInstance().getClass());
    }
  }

  @Test
  public void transformMapsPortsAndOptionsWithThePrimarySerialization() throws Exception {
    // The pipeline has a sequence input and a primary result with indenting serialization. It has
    // two secondary outputs, of which only shown is mapped, and an option whose default gets
    // overridden.
    XProcTransformerImpl transformer = transformer(
        "<p:input port='source' sequence='true'/>"
        + "<p:output port='result' primary='true' serialization=\"map{'indent': true(), 'omit-xml-declaration': true()}\"/>"
        + "<p:output port='shown'><p:pipe step='shown' port='result'/></p:output>"
        + "<p:output port='unmapped'><p:pipe step='unmapped' port='result'/></p:output>"
        + "<p:option name='greeting' select=\"'Hello'\"/>"
        + "<p:identity name='shown'><p:with-input><shown/></p:with-input></p:identity>"
        + "<p:identity name='unmapped'><p:with-input><unmapped><a/></unmapped></p:with-input></p:identity>"
        + "<p:wrap-sequence wrapper='all'><p:with-input pipe='source@main'/></p:wrap-sequence>"
        + "<p:add-attribute attribute-name='greeting' attribute-value='{$greeting}'/>");
    // The new/folder folders do not exist yet, so transform is expected to create them when it
    // writes result.xml.
    File out = new File(folder.getRoot(), "new/folder/result.xml");

    Map<String, List<ResultItem>> results = transformer.transform(
        new XProcInputPort[] {new XProcInputPort("source", new String[] {
            write("one.xml", "<one/>").getPath(), write("two.xml", "<two/>").getPath()})},
        new XProcOutputPort[] {
            new XProcOutputPort("result", out.getPath(), false),
            new XProcOutputPort("shown", null, true)},
        new XProcOption[] {new XProcOption("", "greeting", "Hi")},
        null);

    // The primary serialization applies to the file: indent gives three-space lines and
    // omit-xml-declaration drops the prolog. Hi replaces the default Hello, and both sources are
    // wrapped in their given order.
    assertEquals("<all greeting=\"Hi\">\n   <one/>\n   <two/>\n</all>", Files.readString(out.toPath()));
    // result was written to a file and is absent from the map, while the mapped shown and the
    // unmapped unmapped ports are both returned.
    assertEquals(Set.of("shown", "unmapped"), results.keySet());
    assertEquals("<shown/>", results.get("shown").get(0).getContent());
    // The unmapped port is also indented, which shows that the primary port's serialization is
    // used for a port with none of its own.
    assertEquals("<unmapped>\n   <a/>\n</unmapped>", results.get("unmapped").get(0).getContent());

    // The primary result is fed by p:empty and so yields an empty sequence; such a port must be
    // left out of the map rather than given an empty list.
    results = transformer("<p:output port='result' primary='true' sequence='true'/>"
        + "<p:output port='shown'><p:pipe step='shown' port='result'/></p:output>"
        + "<p:identity name='shown'><p:with-input><shown/></p:with-input></p:identity>"
        + "<p:identity><p:with-input><p:empty/></p:with-input></p:identity>").transform(null, null, null, null);
    assertEquals(Set.of("shown"), results.keySet());
  }

  @Test
  public void transformFailureGivesCodeMessagePlaceAndCalabashMessages() throws Exception {
    XProcTransformerImpl transformer = transformer("<p:output port='result'/>"
        + "<p:identity message='Starting'><p:with-input><a/></p:with-input></p:identity>\n"
        + "<p:error code='my-error'><p:with-input><message>Boom</message></p:with-input></p:error>");
    try {
      transformer.transform(null, null, null, null);
      fail("p:error must fail the run");
    } catch (ErrorListException e) {
      List<DocumentPositionedInfo> messages = e.getErrors();
      // Messages keep the order in which they were emitted: the step's message first, then the
      // error.
      assertEquals("Starting", messages.get(0).getMessage());
      DocumentPositionedInfo error = messages.get(1);
      assertTrue(error.getMessage(), error.getMessage().startsWith("my-error at "));
      assertTrue(error.getMessage(), error.getMessage().contains(": Boom"));
      assertEquals(pipelineURI + ":3", error.getSystemID() + ":" + error.getLine());
      // After a failed run, getLastTransformationMessages must return the same list as the
      // exception.
      assertEquals(messages, transformer.getLastTransformationMessages());
    }
  }

  @Test
  public void calabashConfigSetOrBesideTheJarAndSaxonConfigBesideTheJarAreRead() throws Exception {
    // %s is filled with a marker, so the system property the config declares tells which config
    // file was loaded.
    String config = "<cc:xml-calabash xmlns:cc='https://xmlcalabash.com/ns/configuration'>"
        + "<cc:system-property name='it.calabash.config' value='%s'/></cc:xml-calabash>";
    File jarFolder = new File(XProcTransformerImpl.class.getProtectionDomain().getCodeSource()
        .getLocation().toURI()).getParentFile();
    // The jar folder is not temporary, so the files written here are deleted in finally.
    File besideTheJar = new File(jarFolder, "calabash.config");
    File saxonConfig = new File(jarFolder, "saxon.config");
    try {
      Files.writeString(besideTheJar.toPath(), String.format(config, "beside the jar"));
      // An English collation at primary strength ignores case, so 'river' and 'RIVER' compare
      // equal.
      Files.writeString(saxonConfig.toPath(), "<configuration xmlns='http://saxon.sf.net/ns/configuration' edition='HE'>"
          + "<collations><collation uri='http://example.org/nocase' lang='en' strength='primary'/></collations></configuration>");
      XProcTransformerImpl transformer = transformer("<p:output port='result'/><p:identity><p:with-input>"
          + "<a same=\"{compare('river', 'RIVER', 'http://example.org/nocase')}\"/></p:with-input></p:identity>");
      // A compare result of 0 proves that saxon.config was loaded, and the property proves that
      // calabash.config beside the jar was loaded.
      assertEquals("<a same=\"0\"/>", result(transformer));
      assertEquals("beside the jar", System.getProperty("it.calabash.config"));

      // A config file set on the transformer is expected to take over from the one beside the jar
      // on the next validate.
      transformer.setCalabashConfigFile(write("chosen.config", String.format(config, "chosen")));
      transformer.validate();
      assertEquals("chosen", System.getProperty("it.calabash.config"));
    } finally {
      besideTheJar.delete();
      saxonConfig.delete();
      System.clearProperty("it.calabash.config");
    }
  }

  @Test
  public void saxonCustomizerReachesSaxon() throws Exception {
    XProcTransformerImpl transformer = transformer("<p:output port='result'/><p:identity><p:with-input>"
        + "<a same=\"{compare('a', 'A', 'http://example.org/ci')}\"/></p:with-input></p:identity>");
    // The collation is registered on the configuration handed to the customizer; compare then
    // gives 0 only if the pipeline's XPath sees it.
    transformer.setSaxonConfigurationCustomizer(configuration -> configuration.registerCollation(
        "http://example.org/ci", new SimpleCollation("http://example.org/ci", String.CASE_INSENSITIVE_ORDER)));
    assertEquals("<a same=\"0\"/>", result(transformer));
  }

  @Test
  public void hostResolverMapsThePipelineAndItsDocuments() throws Exception {
    // Written beside pipeline.xpl, so the catalog's relative uri values resolve to it.
    write("doc.xml", "<mapped/>");
    // Called only to write pipeline.xpl; the returned transformer is not used.
    transformer("<p:output port='result'/><p:identity>"
        + "<p:with-input><p:document href='http://example.org/doc.xml'/></p:with-input></p:identity>");
    File catalog = write("catalog.xml", "<catalog xmlns='urn:oasis:names:tc:entity:xmlns:xml:catalog'>"
        + "<uri name='http://example.org/doc.xml' uri='doc.xml'/>"
        + "<uri name='http://example.org/pipeline.xpl' uri='pipeline.xpl'/></catalog>");
    // The catalog is supplied through the standard javax.xml.catalog.files property and cleared in
    // finally.
    System.setProperty("javax.xml.catalog.files", catalog.toURI().toString());
    try {
      // The catalog maps both the pipeline address and the document href to local files, so
      // neither address has to be reachable.
      assertEquals("<mapped/>", result(transformerOn("http://example.org/pipeline.xpl")));
    } finally {
      System.clearProperty("javax.xml.catalog.files");
    }
  }

  @Test
  public void saxonErrorOutputBecomesPositionedErrors() {
    List<DocumentPositionedInfo> errors = XProcUtils.processErrors(
        "Error near {$x} on line 5 column 12 of style.xsl:\n  XPST0008: Variable x has not been declared\n"
        + "Error near {f()}\n  XPST0017: Cannot find a 0-argument function named f()",
        "file:/work/pipeline.xpl");
    // Each "Error near" block becomes one message.
    assertEquals(2, errors.size());
    DocumentPositionedInfo placed = errors.get(0);
    assertEquals("Error near {$x} on line 5 column 12 of style.xsl:\n  XPST0008: Variable x has not been declared",
        placed.getMessage());
    // The file named in the first block is expected relative to the pipeline URI's folder, with
    // its line and column.
    assertEquals("file:/work/style.xsl:5:12", placed.getSystemID() + ":" + placed.getLine() + ":" + placed.getColumn());
    DocumentPositionedInfo unplaced = errors.get(1);
    // A block with no place falls on the pipeline URI with -1 for line and column.
    assertEquals("file:/work/pipeline.xpl:-1:-1", unplaced.getSystemID() + ":" + unplaced.getLine() + ":" + unplaced.getColumn());
  }
}
