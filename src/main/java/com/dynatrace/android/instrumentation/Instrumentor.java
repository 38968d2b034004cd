/*
 * Turns the bytes of one class into instrumented bytes, or into null when nothing changes. The
 * Builder gathers a class loader, transformer factories and options, and build keeps only the
 * factories whose mandatory classes load, turning each into a SubTransformer. instrumentClass
 * reports the class's hierarchy key to the verifier, even for classes it then skips. It parses the
 * class into an ASM tree and runs every sub-transformer on it, along with the reflectively loaded
 * class and the shared exclusion manager. It then writes the tree back, optionally checking the
 * result with ASM's CheckClassAdapter.
 */
package com.dynatrace.android.instrumentation;

import com.dynatrace.android.instrumentation.filter.ExclusionManager;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.util.CheckClassAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Instruments one class at a time with the sub-transformers of its transformer factories. */
public class Instrumentor {

    private static final Logger logger = LoggerFactory.getLogger("Instrumentor");

    /** The agent's own classes are never instrumented: its callbacks make the calls they replace. */
    private static final String AGENT_PACKAGE = "com/dynatrace/android/";

    private final ClassLoader classLoader;
    private final List<SubTransformer> transformers;
    private final boolean asmVerify;
    private final Consumer<byte[]> verificationConsumer;
    private final ExclusionManager exclusionManager;

    /**
     * Builder values are copied here, so changing the builder after build does not affect this
     * instance.
     */
    private Instrumentor(Builder builder, List<SubTransformer> transformers) {
        this.classLoader = builder.classLoader;
        this.transformers = transformers;
        this.asmVerify = builder.asmVerify;
        this.verificationConsumer = builder.verificationConsumer;
        this.exclusionManager = builder.exclusionManager;
    }

    /**
     * Hands the class's name and hierarchy key to the verifier, then applies the sub-transformers
     * unless the class is excluded.
     *
     * @return the instrumented class, or null when no sub-transformer changed it
     */
    public byte[] instrumentClass(byte[] classBytes, IncrementalStateVerifier verifier) throws InvalidIncrementalStateException {
        ClassReader reader = new ClassReader(classBytes);
        String className = reader.getClassName();
        // The hierarchy key joins the internal super name and the interface names. For example,
        // super android/app/Activity with interfaces a/B and c/D gives
        // android/app/Activity;a/B,c/D, and no interfaces gives android/app/Activity;. It is
        // reported before any exclusion check, so skipped classes are recorded too.
        verifier.verify(className, reader.getSuperName() + ";" + String.join(",", reader.getInterfaces()));
        // The agent check comes first and short-circuits, so agent classes never reach the
        // exclusion manager or its report.
        if (className.startsWith(AGENT_PACKAGE) || exclusionManager.isExcluded(className)) {
            return null;
        }
        ClassNode classNode = new ClassNode();
        reader.accept(classNode, 0);
        // May be null where the class can't be loaded. The name goes from internal to binary form,
        // e.g. com/example/A becomes com.example.A.
        Class<?> type = TransformerFactory.findClass(classLoader, className.replace('/', '.'));
        boolean changed = false;
        for (SubTransformer transformer : transformers) {
            // The non-short-circuit |= runs every sub-transformer, each on the tree as the ones
            // before it left it.
            changed |= transformer.transform(classNode, type, exclusionManager);
        }
        if (!changed) {
            return null;
        }
        // COMPUTE_MAXS recomputes stack and local sizes after inserted calls push extra values.
        // Existing stack map frames are written as they stand.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        classNode.accept(writer);
        byte[] result = writer.toByteArray();
        if (asmVerify) {
            StringWriter errors = new StringWriter();
            CheckClassAdapter.verify(new ClassReader(result), classLoader, false, new PrintWriter(errors));
            if (errors.getBuffer().length() > 0) {
                // The failing bytes go to the consumer before the exception, so they can still be
                // inspected after the failure.
                verificationConsumer.accept(result);
                throw new IllegalStateException("Bytecode verification failed for " + className + ": " + errors);
            }
        }
        logger.debug("Instrumented {}", className);
        return result;
    }

    /** Configures an {@link Instrumentor}. */
    public static class Builder {
        private ClassLoader classLoader;
        private List<TransformerFactory> factories = new ArrayList<>();
        private boolean asmVerify;
        /**
         * By default, failing bytes are dropped.
         */
        private Consumer<byte[]> verificationConsumer = bytes -> { };
        private ExclusionManager exclusionManager;
        /**
         * Handed to every factory as it generates its sub-transformer.
         */
        private boolean warningsAsErrors;

        public Builder setClassLoader(ClassLoader classLoader) {
            this.classLoader = classLoader;
            return this;
        }

        public Builder setTransformerFactories(List<TransformerFactory> factories) {
            this.factories = factories;
            return this;
        }

        public Builder shouldPerformAsmVerify(boolean asmVerify) {
            this.asmVerify = asmVerify;
            return this;
        }

        public Builder setVerificationConsumer(Consumer<byte[]> verificationConsumer) {
            this.verificationConsumer = verificationConsumer;
            return this;
        }

        public Builder setExclusionManager(ExclusionManager exclusionManager) {
            this.exclusionManager = exclusionManager;
            return this;
        }

        public Builder setWarningsAsErrors(boolean warningsAsErrors) {
            this.warningsAsErrors = warningsAsErrors;
            return this;
        }

        /** Skips each factory whose mandatory classes are not all on the class path. */
        public Instrumentor build() throws Exception {
            List<SubTransformer> transformers = new ArrayList<>();
            for (TransformerFactory factory : factories) {
                // allMatch is true for an empty list, so a factory without mandatory classes is
                // always kept.
                if (factory.mandatoryClasses().stream().allMatch(name -> TransformerFactory.findClass(classLoader, name) != null)) {
                    transformers.add(factory.generateTransformer(classLoader, warningsAsErrors));
                }
            }
            return new Instrumentor(this, transformers);
        }
    }
}
