package com.android.build.api.transform;

import java.util.Collection;

/** Stand-in for one set of transform inputs: class folders and jars. */
public class TransformInput {

    private final Collection<DirectoryInput> directoryInputs;
    private final Collection<JarInput> jarInputs;

    /**
     * Stub-only constructor; AGP's TransformInput is an interface without one.
     */
    public TransformInput(Collection<DirectoryInput> directoryInputs, Collection<JarInput> jarInputs) {
        this.directoryInputs = directoryInputs;
        this.jarInputs = jarInputs;
    }

    public Collection<DirectoryInput> getDirectoryInputs() {
        return directoryInputs;
    }

    public Collection<JarInput> getJarInputs() {
        return jarInputs;
    }
}
