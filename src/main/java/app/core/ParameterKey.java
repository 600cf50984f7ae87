/*
 * Enum of parameter keys, each exposing its lowercase string through getValue.
 */
package app.core;

public enum ParameterKey {
  IAPParameters("iap_parameters");

  public final String value;

  ParameterKey(String value) {
    this.value = value;
  }

  public final String getValue() {
    return value;
  }
}
