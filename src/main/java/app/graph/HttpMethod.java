/*
 * Enumerates three HTTP methods: GET, POST and DELETE.
 */
package app.graph;

public enum HttpMethod {
    GET, POST, DELETE;
}
