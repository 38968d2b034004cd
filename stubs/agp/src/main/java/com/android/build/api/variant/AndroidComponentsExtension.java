package com.android.build.api.variant;

import com.android.build.api.AndroidPluginVersion;

import java.util.ArrayList;
import java.util.List;

import org.gradle.api.Action;

/**
 * Stand-in for AGP's {@code androidComponents} extension: the plugin version and the
 * {@code onVariants} callbacks, which the application plugin runs for each variant it creates.
 */
public class AndroidComponentsExtension<DslExtensionT, VariantBuilderT extends VariantBuilder, VariantT extends Variant> {

    private final List<Action<? super VariantT>> callbacks = new ArrayList<>();

    public AndroidPluginVersion getPluginVersion() {
        return new AndroidPluginVersion();
    }

    public VariantSelector selector() {
        return new VariantSelector();
    }

    public void onVariants(VariantSelector selector, Action<? super VariantT> callback) {
        callbacks.add(callback);
    }

    /** Called by the application plugin once per created variant. */
    public void variantCreated(VariantT variant) {
        callbacks.forEach(callback -> callback.execute(variant));
    }
}
