// Stand-in for the cast companion library's TransientNetworkDisconnectionException: declared by
// the cast manager stand-in's calls as the callers expect; written from the project's callers.
package com.google.sample.castcompanionlibrary.cast.exceptions;

public class TransientNetworkDisconnectionException extends Exception {
    private static final long serialVersionUID = 1L;

    public TransientNetworkDisconnectionException() {
        super("The connection to the cast device is temporarily lost");
    }
}
