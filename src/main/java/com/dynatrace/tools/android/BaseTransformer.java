/*
 * Drives one build transformation, choosing between copying artifacts unchanged and running the
 * instrumentor over them. The public `transform` resolves the configuration and treats a disabled
 * one like a missing one. It prepares the temp directory and sets the serialization and dump file
 * paths that the protected overload reads. If incremental state proves invalid, it falls back to a
 * full rebuild. Subclasses supply the configuration, output cleanup, class path, flavor and the
 * artifact transformer that walks the build inputs.
 */
package com.dynatrace.tools.android;

import com.dynatrace.android.instrumentation.Instrumentor;
import com.dynatrace.android.instrumentation.InvalidIncrementalStateException;
import com.dynatrace.android.instrumentation.filter.ExclusionManager;
import com.dynatrace.android.instrumentation.sensor.agent.InstrumentationFlavor;
import com.dynatrace.tools.android.api.Configuration;
import com.dynatrace.tools.android.api.ExcludeOptions;
import com.dynatrace.tools.android.classpath.ClassPathAnalyzer;
import com.dynatrace.tools.android.transformation.BuildHandler;
import com.dynatrace.tools.android.transformation.InstrumentedBuild;
import com.dynatrace.tools.android.transformation.NonInstrumentedBuild;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseTransformer<T> {

    private static final Logger logger = LoggerFactory.getLogger("BaseTransformer");

    /**
     * Both paths are set only in the public `transform`, so the protected overload and `dumpClass`
     * require that it ran first.
     */
    private Path serializationFile;
    private Path dumpFile;

    protected abstract Configuration determineConfiguration(T transformData);

    public void transform(T transformData, Path tempDir, boolean isIncremental) throws InstrumentationException, IOException {
        if (tempDir == null) {
            throw new IllegalArgumentException("No temporary directory defined");
        }
        Configuration configuration = determineConfiguration(transformData);
        // From here on, a null configuration means "do not instrument", covering both an absent
        // and a disabled configuration.
        if (configuration != null) {
            logger.debug("{}", configuration);
            if (!configuration.isEnabled()) {
                logger.debug("Instrumentation is disabled");
                configuration = null;
            }
        }

        // The directory must exist before the paths below are used; deleting any old dump keeps a
        // previous run's failing class from being mistaken for this one.
        Files.createDirectories(tempDir);
        this.serializationFile = tempDir.resolve("transform.ser");
        this.dumpFile = tempDir.resolve("error.class.dump");
        Files.deleteIfExists(this.dumpFile);

        logger.debug("Start " + (isIncremental ? "incremental" : "non-incremental") + " transformation");
        try {
            transform(transformData, isIncremental, configuration);
        } catch (InvalidIncrementalStateException e) {
            if (!isIncremental ) {
                throw new InstrumentationException("Unexpected error obtained. Please open a support ticket", e);
            }
            logger.debug("Switch from incremental to non-incremental transformation");
            try {
                transform(transformData, false, configuration);
            } catch (InvalidIncrementalStateException e1) {
                throw new InstrumentationException("Unexpected error obtained. Please open a support ticket", e1);
            }
        }
    }

    protected abstract void deleteOutputFiles(T transformData) throws IOException;

    protected abstract Supplier<URL[]> getClassPathGenerator(T transformData);

    protected abstract BuildArtifactTransformer<T> generateBuildArtifactTransformer(BuildHandler buildHandler, boolean isIncremental);

    protected abstract InstrumentationFlavor getInstrumentationFlavor(T t);

    /**
     * Non-incremental runs clear outputs before anything else, so both branches start from an
     * empty output.
     */
    protected void transform(T transformData, boolean isIncremental, Configuration configuration) throws InstrumentationException, IOException, InvalidIncrementalStateException {
        if (!isIncremental) {
            logger.debug("Delete all files for non-incremental build");
            deleteOutputFiles(transformData);
        }

        if (configuration == null) {
            // Removing the serialized state ensures a later instrumented incremental build does
            // not reuse state from before this uninstrumented run.
            Files.deleteIfExists(this.serializationFile);
            generateBuildArtifactTransformer(new NonInstrumentedBuild(), isIncremental)
                    .handleTransformation(transformData);
        } else {
            // `isIncremental` is passed to `create`, which lets a full build start with fresh
            // tracking state.
            IncrementalStateTrackerGroup tracker =
                    IncrementalStateTrackerGroup.create(this.serializationFile, isIncremental);
            Supplier<URL[]> classPathGenerator = getClassPathGenerator(transformData);
            // A null parent means class lookups fall through only to the bootstrap loader, so
            // Android classes resolve from the generated class path and not from the plugin's own
            // class path; try-with-resources closes the loader afterwards.
            try (URLClassLoader classLoader = URLClassLoader.newInstance(classPathGenerator.get(), null)) {
                logger.debug("classLoader content " + Arrays.toString(classLoader.getURLs()));
                // Passing whether session replay is enabled lets the class path check depend on
                // that setting.
                new ClassPathAnalyzer(classLoader).verifyClassPath(configuration.getSessionReplay().isEnabled());

                ExcludeOptions excludeOptions = configuration.getExclude();
                ExclusionManager exclusionManager =
                        new ExclusionManager(excludeOptions.getClassLevelFilter(), excludeOptions.getMethodLevelFilter());

                final Instrumentor instrumentor;
                try {
                    instrumentor =
                            new InstrumentorConfigurator(
                                    configuration, exclusionManager, getInstrumentationFlavor(transformData)
                                    ).generateVariantSpecificInstrumentor(classLoader, this::dumpClass);
                } catch (Exception e) {
                    throw new InstrumentationException("Unable to instantiate instrumentor, Please open a support ticket", e);
                }
                generateBuildArtifactTransformer(new InstrumentedBuild(instrumentor, tracker), isIncremental)
                        .handleTransformation(transformData);

                // Tracking state is saved only after the artifact transformation completes without
                // throwing.
                tracker.store();

                Set<String> exclusionReport = exclusionManager.getExclusionReport();
                if (!exclusionReport.isEmpty()) {
                    logger.debug("The following classes/methods have been excluded from instrumentation:");
                    // The report is sorted before logging, so the debug output is the same on
                    // every run.
                    exclusionReport.stream().sorted(String::compareTo).forEach(s -> logger.debug("  " + s));
                }
            }
        }
    }

    /**
     * Each call overwrites the dump file, so only the last bytes written remain; write failures
     * are logged and do not abort the build.
     */
    private void dumpClass(byte[] bytes) {
        try (OutputStream out = Files.newOutputStream(this.dumpFile)) {
            out.write(bytes);
            out.flush();
        } catch (IOException ioe) {
            logger.info("unable to dump class file", ioe);
        }
    }
}
