package com.dynatrace.android.instrumentation;

/** The state of an earlier run does not fit the inputs: an incremental run is not possible. */
public class InvalidIncrementalStateException extends Exception {

    public InvalidIncrementalStateException() {
        super("Invalid incremental state");
    }
}
