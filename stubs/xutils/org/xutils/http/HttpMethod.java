// Stand-in for the xUtils3 library (org.xutils), written for this project from its callers' needs (own code).
package org.xutils.http;

public enum HttpMethod {
    GET, POST, PUT, DELETE
}
