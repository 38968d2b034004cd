package com.android.build.api.transform;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

/** Stand-in for AGP's Transform API: a bytecode transformation run by a task per variant. */
public abstract class Transform {

    public abstract String getName();

    public abstract Set<QualifiedContent.ContentType> getInputTypes();

    public abstract Set<? super QualifiedContent.Scope> getScopes();

    public abstract Set<QualifiedContent.Scope> getReferencedScopes();

    public abstract boolean isIncremental();

    public abstract Map<String, Object> getParameterInputs();

    public abstract boolean isCacheable();

    public abstract void transform(TransformInvocation transformInvocation) throws IOException;
}
