/*
 * Single-method callback interface that receives a GraphRequest.
 */
package app.graph;

import com.facebook.GraphRequest;

public interface GraphRequestListener {
    void onRequestComplete(GraphRequest graphRequest);
}
