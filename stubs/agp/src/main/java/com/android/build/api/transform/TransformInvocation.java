package com.android.build.api.transform;

import java.util.Collection;
import java.util.Collections;

/** Stand-in for one run of a transform. */
public class TransformInvocation {

    private final Context context;
    private final Collection<TransformInput> inputs;
    private final TransformOutputProvider outputProvider;
    private final boolean incremental;

    public TransformInvocation(Context context, Collection<TransformInput> inputs,
                               TransformOutputProvider outputProvider, boolean incremental) {
        this.context = context;
        this.inputs = inputs;
        this.outputProvider = outputProvider;
        this.incremental = incremental;
    }

    public Context getContext() {
        return context;
    }

    public Collection<TransformInput> getInputs() {
        return inputs;
    }

    /**
     * Always empty in this stub. AGP hands a transform its referenced-scope inputs here.
     */
    public Collection<TransformInput> getReferencedInputs() {
        return Collections.emptyList();
    }

    public TransformOutputProvider getOutputProvider() {
        return outputProvider;
    }

    public boolean isIncremental() {
        return incremental;
    }
}
