package games.my.mrgs.internal.api;

/**
 * HTTP methods; the name of each constant is the verb sent on the wire.
 */
public enum Method {
    GET,
    POST,
    DELETE,
    HEAD
}
