/*
 * Enum pairing each data category with the lowercase string held in its public value field.
 */
package app.core;

public enum DataType {
  CustomData("custom_data"),
  OperationalData("operational_data"),
  CustomAndOperationalData("custom_and_operational_data");

  public final String value;

  DataType(String value) {
    this.value = value;
  }
}
