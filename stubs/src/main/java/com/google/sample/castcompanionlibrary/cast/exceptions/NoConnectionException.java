// Stand-in for the cast companion library's NoConnectionException: thrown by the cast manager
// stand-in when a call needs a connection and there is none; written from the project's callers.
package com.google.sample.castcompanionlibrary.cast.exceptions;

public class NoConnectionException extends Exception {
    private static final long serialVersionUID = 1L;

    public NoConnectionException() {
        super("Not connected to a cast device");
    }
}
