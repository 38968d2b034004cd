package com.android.build.api.transform;

import java.io.File;
import java.util.Map;

/** Stand-in for a class folder handed to a transform, with its changed files on incremental runs. */
public class DirectoryInput extends Content {

    private final Map<File, Status> changedFiles;

    public DirectoryInput(String name, File file, Scope scope, Map<File, Status> changedFiles) {
        super(name, file, scope);
        this.changedFiles = changedFiles;
    }

    public Map<File, Status> getChangedFiles() {
        return changedFiles;
    }
}
