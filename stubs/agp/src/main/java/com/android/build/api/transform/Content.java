package com.android.build.api.transform;

import java.io.File;
import java.util.Collections;
import java.util.Set;

/** Stand-in base of the transform inputs: a named class folder or jar of one scope. */
abstract class Content implements QualifiedContent {

    private final String name;
    private final File file;
    private final Scope scope;

    Content(String name, File file, Scope scope) {
        this.name = name;
        this.file = file;
        this.scope = scope;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public File getFile() {
        return file;
    }

    @Override
    public Set<ContentType> getContentTypes() {
        // Every input here reports only CLASSES, whereas AGP's inputs can also carry resources.
        return Collections.singleton(DefaultContentType.CLASSES);
    }

    @Override
    public Set<? super Scope> getScopes() {
        return Collections.singleton(scope);
    }
}
