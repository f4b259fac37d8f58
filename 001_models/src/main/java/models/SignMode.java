/*
 * Signature modes; SignApp compares its mode string with these names, so renaming one changes
 * matching.
 */
package models;

/**
 * Modos de firma soportados.
 */
public enum SignMode {

  XADES_DETACHED_INTERNA_IMPLICITA,
  XADES_DETACHED_INTERNA_EXPLICITA,
  XADES_DETACHED_INTERNA_EXPLICITA_UNFICH,
  XADES_ENVELOPING_IMPLICITA,
  XADES_ENVELOPING_EXPLICITA,
  XADES_ENVELOPED,
  /**
   * Only the two PKCS7 modes let a SignApp count as complete without a XAdES template.
   */
  PKCS7_ATTACHED,
  PKCS7_DETACHED;

}
