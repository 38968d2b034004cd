/*
 * Adds the agent's network permissions to Android manifests in two ways: as a Gradle task whose
 * input and output files are properties, or through instrumentManifests, which the manifest
 * actions call to rewrite files under build/intermediates in place. Both paths end in
 * instrumentManifest, which parses the XML with namespaces, collects the android:name of each
 * uses-permission element, inserts the missing ones at the top of the manifest element and
 * serializes the document to the output file.
 */
package com.dynatrace.tools.android.manifest;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.gradle.api.DefaultTask;
import org.gradle.api.GradleException;
import org.gradle.api.Task;
import org.gradle.api.file.RegularFileProperty;
import org.gradle.api.tasks.InputFile;
import org.gradle.api.tasks.OutputFile;
import org.gradle.api.tasks.TaskAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Writes the merged manifest of a variant with the permissions that the agent needs. */
public class ManifestTransformationTask extends DefaultTask {

    private static final Logger logger = LoggerFactory.getLogger("ManifestTransformationTask");

    /**
     * Namespace URI behind the android: prefix; permission names are read and written through it,
     * so an input that binds the namespace to another prefix still matches.
     */
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private static final String[] PERMISSIONS = {"android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE"};

    private final RegularFileProperty inputManifest = getProject().getObjects().fileProperty();
    private final RegularFileProperty instrumentedManifest = getProject().getObjects().fileProperty();

    @InputFile
    public RegularFileProperty getInputManifest() {
        return inputManifest;
    }

    @OutputFile
    public RegularFileProperty getInstrumentedManifest() {
        return instrumentedManifest;
    }

    @TaskAction
    public void transform() {
        // get() fails when either property was left unset, so both must be wired before the task
        // runs.
        instrumentManifest(inputManifest.get().getAsFile(), instrumentedManifest.get().getAsFile());
    }

    /** Writes the manifest, adding each permission the agent needs that it lacks; the files may be one. */
    static void instrumentManifest(File input, File output) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // getAttributeNS only sees android:name on a namespace-aware parse; without it each
            // permission would look absent and be added again.
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().parse(input);
            document.setXmlStandalone(true);
            Element manifest = document.getDocumentElement();
            Set<String> present = new HashSet<>();
            NodeList permissions = manifest.getElementsByTagName("uses-permission");
            for (int i = 0; i < permissions.getLength(); i++) {
                present.add(((Element) permissions.item(i)).getAttributeNS(ANDROID_NS, "name"));
            }
            // Captured once, so each insertion goes before the original first child: with neither
            // permission present the manifest starts with a newline-indent, INTERNET, a
            // newline-indent, ACCESS_NETWORK_STATE, then the old content; a null first child
            // appends instead.
            Node first = manifest.getFirstChild();
            for (String permission : PERMISSIONS) {
                if (!present.contains(permission)) {
                    Element element = document.createElement("uses-permission");
                    element.setAttributeNS(ANDROID_NS, "android:name", permission);
                    manifest.insertBefore(document.createTextNode("\n    "), first);
                    manifest.insertBefore(element, first);
                }
            }
            // Parsing has read the whole input already, so the output may overwrite the input
            // file.
            output.getParentFile().mkdirs();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(output));
        } catch (Exception e) {
            throw new GradleException("Unable to instrument manifest " + input, e);
        }
    }

    /**
     * Instruments in place the manifests a legacy {@code process<V>Manifest} wrote under
     * {@code build/intermediates}; one not found is a warning, or a failure with {@code failsOnWarning}.
     */
    static void instrumentManifests(Task task, boolean failsOnWarning, String... paths) {
        for (String path : paths) {
            // Path merged_manifests/debug resolves to
            // <buildDir>/intermediates/merged_manifests/debug/AndroidManifest.xml.
            File manifest = new File(task.getProject().getBuildDir(), "intermediates/" + path + "/AndroidManifest.xml");
            if (manifest.isFile()) {
                logger.debug("Instrument manifest {}", manifest);
                instrumentManifest(manifest, manifest);
            } else if (failsOnWarning) {
                throw new GradleException("Unable to find manifest file " + manifest);
            } else {
                logger.warn("[Dynatrace] Unable to find manifest file {}", manifest);
            }
        }
    }
}
