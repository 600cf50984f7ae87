/*
 * Single-method callback that hands back a result of any type as an Object.
 */
package app.work;

public interface ResultCallback {
    void onResult(Object result);
}
