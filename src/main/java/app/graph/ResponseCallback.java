/*
 * Callback with three outcomes: a success result, an error or cancellation.
 */
package app.graph;

import com.facebook.FacebookException;

public interface ResponseCallback {
    void onSuccess(Object result);

    void onError(FacebookException facebookException);

    void onCancel();
}
