/*
 * Enumerates three thread kinds, MAIN, UI and WORKER, as constants.
 */
package app.thread;

public enum ThreadType {
    MAIN,
    UI,
    WORKER
}
