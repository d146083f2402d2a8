/*
 * Stands in for the host XML editor's API, which is not served anywhere.
 */
package ro.dalvetec.xml.transformer.xproc.api;

/**
 * An XProc 3.0 transformer. The 3.0 pipelines have no parameter ports.
 */
public interface XProc3TransformerInterface extends XProcTransformerInterface {
}
