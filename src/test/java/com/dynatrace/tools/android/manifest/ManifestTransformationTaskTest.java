package com.dynatrace.tools.android.manifest;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The one change made to every manifest.
 */
public class ManifestTransformationTaskTest {

    @Test
    public void addsEachPermissionOnce() throws Exception {
        String none = "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"p\">\n<application/>\n</manifest>";
        String internet = none.replace("<application", "<uses-permission android:name=\"android.permission.INTERNET\"/><application");
        String both = internet.replace("<application", "<uses-permission android:name=\"android.permission.ACCESS_NETWORK_STATE\"/><application");
        for (String manifest : new String[]{none, internet, both}) {
            File file = File.createTempFile("AndroidManifest", ".xml");
            Files.writeString(file.toPath(), manifest);
            ManifestTransformationTask.instrumentManifest(file, file);
            String result = Files.readString(file.toPath());
            assertEquals(result, 2, result.split("uses-permission").length - 1);
            assertEquals(result, 1, result.split("android.permission.INTERNET").length - 1);
            assertEquals(result, true, result.contains("<application/>"));
        }
    }
}
