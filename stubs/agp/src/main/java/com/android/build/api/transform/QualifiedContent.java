package com.android.build.api.transform;

import java.io.File;
import java.util.Set;

/** Stand-in for AGP's transform content: a named file or folder of some types and scopes. */
public interface QualifiedContent {

    /** A type of content. */
    interface ContentType {
        String name();
    }

    /** The content types the stand-in serves. */
    enum DefaultContentType implements ContentType {
        CLASSES
    }

    /** Where content comes from. */
    enum Scope {
        PROJECT, SUB_PROJECTS, EXTERNAL_LIBRARIES, PROVIDED_ONLY
    }

    String getName();

    File getFile();

    Set<ContentType> getContentTypes();

    Set<? super Scope> getScopes();
}
