package com.android.build.api.transform;

import java.io.File;

/** Stand-in for a jar handed to a transform, with its status on incremental runs. */
public class JarInput extends Content {

    private final Status status;

    public JarInput(String name, File file, Scope scope, Status status) {
        super(name, file, scope);
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
