/*
 * Checks that the packaged apk and the R.java written by aapt match the BuildConfig and R classes
 * on the test classpath. Paths are relative, so the tests need the working directory to be the
 * project root after a build.
 */
package com.prilevex.narytoio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;
import javax.tools.ToolProvider;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Checks target/narytoio.apk, which the build packages with aapt, against BuildConfig and R. */
public class AppPackageTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void badgingShowsTheBuildIdentity() throws Exception {
        Process aapt = new ProcessBuilder("aapt", "dump", "badging", "target/narytoio.apk")
                .redirectErrorStream(true).start();
        // The "\\A" delimiter makes next() return the whole output as one token. Reading it before
        // waitFor keeps a full pipe from stalling aapt.
        String badging = new Scanner(aapt.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        assertEquals(badging, 0, aapt.waitFor());
        assertTrue(badging, badging.startsWith("package: name='" + BuildConfig.APPLICATION_ID
                + "' versionCode='" + BuildConfig.VERSION_CODE
                + "' versionName='" + BuildConfig.VERSION_NAME + "'"));
    }

    @Test
    public void aaptWritesTheCompiledR() throws Exception {
        File classes = temp.newFolder();
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-d", classes.getPath(), "target/aapt/com/prilevex/narytoio/R.java"));
        // A null parent stops this loader from finding the classpath R, so it returns the freshly
        // compiled copy.
        ClassLoader loader = new URLClassLoader(new URL[] {classes.toURI().toURL()}, null);
        Map<String, String> compiled = ids(R.class);
        Map<String, String> written = ids(loader.loadClass(R.class.getName()));
        for (Map.Entry<String, String> id : compiled.entrySet()) {
            assertEquals(id.getKey(), id.getValue(), written.get(id.getKey()));
        }
        // The loop only checks compiled keys, so this catches ids that exist only in the written
        // R.
        assertEquals(compiled.keySet(), written.keySet());
    }

    private static Map<String, String> ids(Class<?> r) throws IllegalAccessException {
        Map<String, String> ids = new TreeMap<>();
        for (Class<?> type : r.getClasses()) {
            for (Field field : type.getFields()) {
                Object value = field.get(null);
                // Keys look like "string.name". Arrays are compared by their contents, because an
                // array's own toString shows only its identity.
                ids.put(type.getSimpleName() + "." + field.getName(),
                        value instanceof int[] ? Arrays.toString((int[]) value) : value.toString());
            }
        }
        return ids;
    }
}
