/*
 * Always exactly one output, unlike AGP, where splits can give several.
 */
package com.android.build.gradle.api;

import org.gradle.api.DomainObjectCollection;
import org.gradle.api.Project;

/** Stand-in for AGP's legacy application variant: its name and its one output. */
public class ApplicationVariant {

    private final String name;
    private final DomainObjectCollection<BaseVariantOutput> outputs;

    public ApplicationVariant(Project project, String name) {
        this.name = name;
        this.outputs = project.getObjects().domainObjectSet(BaseVariantOutput.class);
        outputs.add(new BaseVariantOutput(name));
    }

    public String getName() {
        return name;
    }

    public DomainObjectCollection<BaseVariantOutput> getOutputs() {
        return outputs;
    }
}
