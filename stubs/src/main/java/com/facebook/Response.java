// Stand-in for the Facebook SDK 3 Response: the outcome of a Request stand-in (an error or
// none); written from the project's callers.
package com.facebook;

public class Response {
    private final Exception error;

    Response(Exception error) {
        this.error = error;
    }

    public final Exception getError() {
        return error;
    }
}
