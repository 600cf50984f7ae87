package app.graph;

import com.facebook.FacebookException;

/**
 * Outcome callbacks. Success carries a result object and error carries the exception.
 */
public interface ResponseCallback {
    void onSuccess(Object obj);

    void onError(FacebookException facebookException);

    void onCancel();
}
