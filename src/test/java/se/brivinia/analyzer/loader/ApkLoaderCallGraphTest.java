/*
 * Loads the sample APK against the platform jar and checks three views of it. The first is the
 * call graph edge from GameFragment.onClick to Scores.fact. The second is the entry points that
 * the wjpp pack computes over the app's class files, and the third is what EntryScanner builds
 * from the same root. The pack is given its folder through the static
 * ConfigParam.classFileRootPath, so that field is set before the pack is applied.
 */
package se.brivinia.analyzer.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Test;

import se.brivinia.analyzer.module.MainTest;
import se.brivinia.util.ConfigParam;
import se.brivinia.util.EntryScanner;

import soot.PackManager;
import soot.Scene;
import soot.SootClass;
import soot.SootMethod;
import soot.jimple.toolkits.callgraph.CallGraph;

/** Needs sh stubs/prepare.sh: the platform jar, the sample app and its class files in stubs/out. */
public class ApkLoaderCallGraphTest {
    @Test
    public void callGraphAndEntryPointsOfTheSampleApp() {
        CallGraph cg = ApkLoader.initializeProjectFile(MainTest.OUT + "sample.apk", MainTest.OUT + "android.jar");
        SootClass scores = Scene.v().getSootClass("com.example.sample.Scores");
        SootMethod onClick = Scene.v().getSootClass("com.example.sample.GameFragment").getMethodByName("onClick");
        // The only call onClick makes into app code is Scores.fact(5), so its first outgoing edge
        // is expected to reach fact.
        assertEquals(scores.getMethodByName("fact"), cg.edgesOutOf(onClick).next().tgt());

        // The wjpp transform that initializeProjectFile registered, over the app's class files
        String root = new File(MainTest.OUT + "sample/classes").getAbsolutePath() + "/";
        ConfigParam.classFileRootPath = root;
        PackManager.v().getPack("wjpp").apply();
        List<SootMethod> entryPoints = Scene.v().getEntryPoints();
        SootClass service = Scene.v().getSootClass("com.example.sample.SyncService");
        SootClass tracker = Scene.v().getSootClass("com.google.sample.Tracker");
        assertTrue(entryPoints.contains(service.getMethodByName("onBind")));
        assertTrue(entryPoints.contains(onClick));
        assertTrue(entryPoints.contains(scores.getMethodByName("bonus")));
        // The bundled library class must be marked a library class, and its method must be kept
        // out of the wjpp entry points.
        assertFalse(entryPoints.contains(tracker.getMethodByName("tag")));
        assertTrue(tracker.isLibraryClass());

        List<File> files = EntryScanner.searchFiles(root);
        // The scanner is expected to find five class files. The methods it builds must cover every
        // wjpp entry point and also the library method that wjpp left out.
        assertEquals(5, files.size());
        List<SootMethod> scanned = EntryScanner.buildEntryPoints(files, root);
        assertTrue(scanned.containsAll(entryPoints));
        assertTrue(scanned.contains(tracker.getMethodByName("tag")));
    }
}
