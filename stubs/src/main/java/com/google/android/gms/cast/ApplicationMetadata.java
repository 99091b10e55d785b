// Stand-in for the Cast SDK's ApplicationMetadata: names the receiver application that the
// cast manager stand-in connected to, so that the project's code runs; written from the project's callers.
package com.google.android.gms.cast;

public class ApplicationMetadata {
    private final String applicationId;

    public ApplicationMetadata(String applicationId) {
        this.applicationId = applicationId;
    }
}
