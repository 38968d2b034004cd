package com.dynatrace.android.instrumentation.shared;

import com.dynatrace.android.instrumentation.filter.ExclusionManager;

import org.objectweb.asm.tree.ClassNode;

/** One transformation step of the {@link com.dynatrace.android.instrumentation.Instrumentor}. */
public interface SubTransformer {

    /**
     * @param classNode the class to change in place
     * @param type      the class as loaded from the class path, or null where it can't be loaded
     * @return whether the class was changed
     */
    boolean transform(ClassNode classNode, Class<?> type, ExclusionManager exclusionManager);
}
