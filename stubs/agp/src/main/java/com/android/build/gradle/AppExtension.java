/*
 * Keeps transforms and variants in memory, and resolves the boot classpath once from a Maven
 * artifact rather than from the Android SDK as AGP does.
 */
package com.android.build.gradle;

import com.android.build.api.transform.Transform;
import com.android.build.gradle.api.ApplicationVariant;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.gradle.api.DomainObjectSet;
import org.gradle.api.Project;
import org.gradle.api.artifacts.Configuration;

/**
 * Stand-in for AGP's {@code android} extension: registered transforms, the application variants
 * and the boot classpath ({@code com.google.android:android:4.1.1.4} and what it brings, resolved
 * from the project's repositories).
 */
public class AppExtension {

    private final Project project;
    private final List<Transform> transforms = new ArrayList<>();
    private final DomainObjectSet<ApplicationVariant> applicationVariants;
    private List<File> bootClasspath;

    @Inject
    public AppExtension(Project project) {
        this.project = project;
        this.applicationVariants = project.getObjects().domainObjectSet(ApplicationVariant.class);
    }

    /**
     * The dependencies argument is ignored.
     */
    public void registerTransform(Transform transform, Object... dependencies) {
        transforms.add(transform);
    }

    public List<Transform> getTransforms() {
        return transforms;
    }

    public DomainObjectSet<ApplicationVariant> getApplicationVariants() {
        return applicationVariants;
    }

    public List<File> getBootClasspath() {
        if (bootClasspath == null) {
            Configuration android = project.getConfigurations().detachedConfiguration(
                    project.getDependencies().create("com.google.android:android:4.1.1.4"));
            bootClasspath = new ArrayList<>(android.resolve());
        }
        return bootClasspath;
    }
}
