/*
 * Plays the host XML editor, which is not served anywhere: it does the editor's part of
 * running an XProc transformer plug-in, and no more.
 */
package ro.dalvetec.host;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ro.dalvetec.document.DocumentPositionedInfo;
import ro.dalvetec.exml.editor.results.iterator.ResultItem;
import ro.dalvetec.exml.editor.xmleditor.ErrorListException;
import ro.dalvetec.xml.transformer.xproc.api.XProcInputPort;
import ro.dalvetec.xml.transformer.xproc.api.XProcOption;
import ro.dalvetec.xml.transformer.xproc.api.XProcOutputPort;
import ro.dalvetec.xml.transformer.xproc.api.XProcParameter;
import ro.dalvetec.xml.transformer.xproc.api.XProcParametersPort;
import ro.dalvetec.xml.transformer.xproc.api.XProcTransformerInterface;

/**
 * Creates a transformer by class name, validates the pipeline, runs it and prints what the
 * editor would show: the messages, then the result items of each port.
 */
public final class XProcHostExample {

  private static final String USAGE = "Usage: XProcHostExample TRANSFORMER_CLASS PIPELINE"
      + " [-i PORT=URL[,URL...]] [-o PORT=FILE] [-r PORT] [-O NAME=VALUE]"
      + " [-p PORT:NAME=VALUE] [-c CALABASH_CONFIG]\n"
      + "  -i documents of an input port ('-' for standard input), -o write an output port to a file,\n"
      + "  -r show an output port as results, -O an option, -p a parameter ('*' for all ports),\n"
      + "  -c the calabash.config file.";

  private XProcHostExample() {
  }

  /**
   * @param args The transformer's class name, the pipeline, then the ports, options,
   * parameters and configuration, as USAGE says.
   *
   * @throws Exception If the transformer cannot be created.
   */
  public static void main(String[] args) throws Exception {
    if (args.length < 2 || args.length % 2 != 0) {
      System.err.println(USAGE);
      System.exit(2);
    }
    XProcTransformerInterface transformer = (XProcTransformerInterface) Class.forName(args[0])
        .getDeclaredConstructor().newInstance();
    Map<String, List<String>> inputs = new LinkedHashMap<>();
    Map<String, String> outputFiles = new LinkedHashMap<>();
    Set<String> shownPorts = new LinkedHashSet<>();
    List<XProcOption> options = new ArrayList<>();
    Map<String, List<XProcParameter>> parameters = new LinkedHashMap<>();
    for (int i = 2; i < args.length; i += 2) {
      String[] nameAndValue = args[i + 1].split("=", 2);
      String value = nameAndValue.length > 1 ? nameAndValue[1] : "";
      switch (args[i]) {
        case "-i":
          inputs.computeIfAbsent(nameAndValue[0], port -> new ArrayList<>())
              .addAll(Arrays.asList(value.split(",")));
          break;
        case "-o":
          outputFiles.put(nameAndValue[0], new File(value).toURI().toString());
          break;
        case "-r":
          shownPorts.add(args[i + 1]);
          break;
        case "-O":
          options.add(new XProcOption("", nameAndValue[0], value));
          break;
        case "-p":
          String[] portAndName = nameAndValue[0].split(":", 2);
          parameters.computeIfAbsent(portAndName[0], port -> new ArrayList<>())
              .add(new XProcParameter("", portAndName[1], value));
          break;
        case "-c":
          transformer.setCalabashConfigFile(new File(args[i + 1]));
          break;
        default:
          System.err.println(USAGE);
          System.exit(2);
      }
    }
    List<XProcInputPort> inputPorts = new ArrayList<>();
    inputs.forEach((port, urls) -> inputPorts.add(new XProcInputPort(port, urls.toArray(new String[0]))));
    Set<String> outputPortNames = new LinkedHashSet<>(outputFiles.keySet());
    outputPortNames.addAll(shownPorts);
    List<XProcOutputPort> outputPorts = new ArrayList<>();
    for (String port : outputPortNames) {
      outputPorts.add(new XProcOutputPort(port, outputFiles.get(port), shownPorts.contains(port)));
    }
    List<XProcParametersPort> parameterPorts = new ArrayList<>();
    parameters.forEach((port, params) ->
        parameterPorts.add(new XProcParametersPort(port, params.toArray(new XProcParameter[0]))));

    String pipeline = args[1].contains(":/") ? args[1] : new File(args[1]).toURI().toString();
    String resolver = HostResolver.class.getName();
    transformer.initialize(pipeline, resolver, resolver);

    System.out.println("Validation:");
    print(transformer.validate());
    try {
      Map<String, List<ResultItem>> results = transformer.transform(
          inputPorts.toArray(new XProcInputPort[0]), outputPorts.toArray(new XProcOutputPort[0]),
          options.toArray(new XProcOption[0]), parameterPorts.toArray(new XProcParametersPort[0]));
      System.out.println("Transformation messages:");
      print(transformer.getLastTransformationMessages());
      results.forEach((port, items) -> {
        System.out.println("Results of port '" + port + "': " + items.size() + " item(s)");
        items.forEach(item -> System.out.println(item.getContent()));
      });
    } catch (ErrorListException e) {
      System.out.println("Transformation failed:");
      print(e.getErrors());
      System.exit(1);
    }
  }

  /**
   * Print the messages as the editor lists them.
   *
   * @param dpis The messages.
   */
  private static void print(List<DocumentPositionedInfo> dpis) {
    for (DocumentPositionedInfo dpi : dpis) {
      System.out.println("  " + dpi);
    }
  }
}
