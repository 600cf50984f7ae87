/*
 * Enum of upload outcomes: success, server error, no connectivity or unknown error.
 */
package app.core;

public enum UploadResult {
  SUCCESS,
  SERVER_ERROR,
  NO_CONNECTIVITY,
  UNKNOWN_ERROR;
}
