package ro.dalvetec.xml.transformer.xproc.calabash;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import ro.dalvetec.host.HostResolver;

/**
 * What the tests of both XProc 1.0 parts share: pipelines written to a temporary folder
 * and a transformer created on them as the editor creates it.
 */
public abstract class XProc1ITSupport {

  /**
   * Compares case-insensitively once saxon.config or the Saxon customizer has registered
   * the collation.
   */
  static final String COMPARE_STEPS = "<p:output port='result'/>"
      + "<p:add-attribute match='/*' attribute-name='same'>"
      + "<p:input port='source'><p:inline><a/></p:inline></p:input>"
      + "<p:with-option name='attribute-value' select=\"compare('a', 'A', 'http://example.org/ci')\"/>"
      + "</p:add-attribute>";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** The URI of the last pipeline written. */
  String pipelineURI;

  File write(String name, String content) throws IOException {
    File file = new File(folder.getRoot(), name);
    Files.writeString(file.toPath(), content);
    return file;
  }

  /**
   * @param steps The pipeline's content, from its second line on.
   *
   * @return A transformer on the pipeline, with the host's resolver.
   */
  XProcTransformerImpl transformer(String steps) throws IOException {
    pipelineURI = write("pipeline.xpl",
        "<p:declare-step xmlns:p='http://www.w3.org/ns/xproc' version='1.0' name='main'>\n"
        + steps + "</p:declare-step>").toURI().toString();
    XProcTransformerImpl transformer = new XProcTransformerImpl();
    // The host resolver's class is passed by name for both resolver arguments.
    transformer.initialize(pipelineURI, HostResolver.class.getName(), HostResolver.class.getName());
    return transformer;
  }

  /**
   * @return What the run gives on the "result" port.
   */
  static String result(XProcTransformerImpl transformer) throws Exception {
    // Holds only when "result" is not mapped to a file; a port written to a file is left out of
    // the returned map.
    return transformer.transform(null, null, null, null).get("result").get(0).getContent();
  }
}
