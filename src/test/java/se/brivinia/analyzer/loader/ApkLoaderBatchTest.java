/*
 * Checks the batch loader end to end on disk. It empties the output folders, puts a non-APK file
 * among the inputs and runs the ApkLoaderTest suite through JUnitCore. It then expects each APK to
 * be unpacked with a classes.dex and turned into a jar that holds the sample app's classes. All
 * folders sit under one fixed research root that the suite also uses, so the two must agree on
 * this layout.
 */
package se.brivinia.analyzer.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.JUnitCore;

import se.brivinia.test.ApkLoaderTest;

/** Needs sh stubs/prepare.sh: it lays out the folders and puts two sample APKs in apkFile. */
public class ApkLoaderBatchTest {
    private static final String RESEARCH = "/Users/analyst/Documents/Research/";

    /**
     * Deletes everything under the folder but keeps the folder itself. Sorting the paths in
     * reverse puts children before their parents, so each directory is already empty when its own
     * delete runs.
     */
    private static void empty(String folder) throws Exception {
        try (Stream<Path> paths = Files.walk(Paths.get(RESEARCH + folder))) {
            paths.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(Paths.get(RESEARCH + folder)))
                    .forEach(p -> p.toFile().delete());
        }
    }

    @Test
    public void unpacksEachApkAndTurnsItsDexIntoAJar() throws Exception {
        empty("decompressFile");
        empty("jarFile");
        // A text file among the inputs checks that only .apk files are processed. The finally
        // block removes it even when the suite fails, so later runs see just the two APKs.
        Path notes = Paths.get(RESEARCH + "apkFile/notes.txt");
        Files.writeString(notes, "not an APK");
        try {
            assertTrue(JUnitCore.runClasses(ApkLoaderTest.class).wasSuccessful());
        } finally {
            Files.delete(notes);
        }
        File[] apks = new File(RESEARCH + "apkFile").listFiles((dir, name) -> name.endsWith(".apk"));
        assertEquals(2, apks.length);
        for (File apk : apks) {
            assertTrue(new File(RESEARCH + "decompressFile/" + apk.getName() + "/classes.dex").isFile());
            try (JarFile jar = new JarFile(RESEARCH + "jarFile/" + apk.getName().replace(".apk", "") + ".jar")) {
                assertNotNull(jar.getEntry("com/example/sample/GameFragment.class"));
                assertNotNull(jar.getEntry("com/example/sample/SyncService.class"));
            }
        }
        assertFalse(new File(RESEARCH + "decompressFile/notes.txt").exists());
        // Two jars for two APKs, so the skipped text file must leave no output behind.
        assertEquals(2, new File(RESEARCH + "jarFile").list().length);
    }
}
