/*
 * Tests the instrumentation pass on the sample app. Before all tests, initsoot loads the app and
 * MyTransform runs once over every concrete application method. The tests then check the callbacks
 * the transform collected, the call graph it built and the activity and fragment lifecycle
 * sequences taken from that graph. They also check the parsing of src/lifecycle.csv into
 * lifeCycleEdges. The transform and lifeCycleEdges are static and shared, so each CSV test clears
 * the list first, and files are read relative to the working directory.
 */
package se.brivinia.analyzer.transformer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import soot.Scene;
import soot.SootClass;
import soot.SootMethod;
import soot.jimple.toolkits.callgraph.Edge;

/** Needs sh stubs/prepare.sh; runs from the checkout's root, as the code reads ./src files. */
public class InstrumentApk2Test {
    private static MyTransform transform = new MyTransform();

    @BeforeClass
    public static void loadSampleApp() {
        InstrumentApk2.initsoot();
        // Loops over a copy of the application classes, so the loop does not depend on that
        // collection staying unchanged while bodies are retrieved.
        for (SootClass cls : new ArrayList<>(Scene.v().getApplicationClasses())) {
            for (SootMethod mtd : cls.getMethods()) {
                // Only concrete methods have a body to retrieve, so abstract and native ones are
                // skipped.
                if (mtd.isConcrete()) {
                    transform.transform(mtd.retrieveActiveBody());
                }
            }
        }
    }

    /**
     * Turns methods into Class.method short names so that sequences compare as readable text.
     */
    private static List<String> names(List<SootMethod> mtds) {
        List<String> names = new ArrayList<>();
        for (SootMethod mtd : mtds) {
            names.add(mtd.getDeclaringClass().getShortName() + "." + mtd.getName());
        }
        return names;
    }

    @Test
    public void callbackNamedMethodsAndCallGraph() {
        SootMethod onClick = Scene.v().getMethod("<android.view.View$OnClickListener: void onClick(android.view.View)>");
        // The platform's OnClickListener.onClick is expected among the known Android callbacks.
        assertTrue(InstrumentApk2.androidCallbacks.contains(onClick));
        SootClass fragment = Scene.v().getSootClass("com.example.sample.GameFragment");
        SootClass scores = Scene.v().getSootClass("com.example.sample.Scores");
        // The callback overrides of GameFragment must be in the transform's set, while
        // Scores.bonus, an ordinary method, must not.
        assertTrue(transform.getSootMethodSets().contains(fragment.getMethodByName("onClick")));
        assertTrue(transform.getSootMethodSets().contains(fragment.getMethodByName("onAttach")));
        assertFalse(transform.getSootMethodSets().contains(scores.getMethodByName("bonus")));
        // After traverseSet, a scan of every edge must find the one from onClick to fact.
        transform.traverseSet();
        boolean callsFact = false;
        for (Edge edge : transform.getCallGraph()) {
            callsFact |= edge.src().equals(fragment.getMethodByName("onClick"))
                    && edge.tgt().equals(scores.getMethodByName("fact"));
        }
        assertTrue(callsFact);
    }

    @Test
    public void lifecycleSequences() {
        // The one activity gives one sequence: create, start, resume, pause and stop, then onStart
        // and onStop again, then destroy.
        assertEquals("[[MainActivity.onCreate, MainActivity.onStart, MainActivity.onResume, MainActivity.onPause,"
                + " MainActivity.onStop, MainActivity.onStart, MainActivity.onStop, MainActivity.onDestroy]]",
                InstrumentApk2.addActivityLifeCycleEdges(transform.getCallGraph()).stream().map(InstrumentApk2Test::names)
                        .toList().toString());
        // The fragment gives one sequence through its four overridden callbacks in lifecycle
        // order.
        assertEquals("[[GameFragment.onAttach, GameFragment.onActivityCreated, GameFragment.onStart, GameFragment.onPause]]",
                InstrumentApk2.addFragmentLifeCycleEdges(transform.getCallGraph()).stream().map(InstrumentApk2Test::names)
                        .toList().toString());
    }

    @Test
    public void lifecycleTransitions() throws Exception {
        InstrumentApk2.lifeCycleEdges.clear();
        // test() fills lifeCycleEdges from the CSV with one edge per row after the header. The
        // edge at index 9 is expected to be onAttach(Context), spanning API 23 to 27.
        InstrumentApk2.test();
        List<String> rows = Files.readAllLines(Paths.get("src/lifecycle.csv"));
        assertEquals(rows.size() - 1, InstrumentApk2.lifeCycleEdges.size());
        InstrumentApk2.lifeCycleEdge attach = InstrumentApk2.lifeCycleEdges.get(9);
        assertEquals("onAttach(android.content.Context)", attach.startmethod);
        assertEquals(23, attach.startapi);
        assertEquals(27, attach.endapi);
    }

    @Test
    public void lifecycleTransitionsStopAtNonNumericApiLevel() throws Exception {
        Path csv = Paths.get("src/lifecycle.csv");
        // The CSV is backed up to a temp file and copied back in finally, so the altered version
        // does not outlive the test.
        Path saved = Files.createTempFile("lifecycle", ".csv");
        Files.copy(csv, saved, StandardCopyOption.REPLACE_EXISTING);
        try {
            List<String> rows = Files.readAllLines(saved);
            // Inserts a row whose API level is the word one, placed after the header and two data
            // rows. Reading stops there, so only the two edges before it are kept, and the second
            // of them starts at onStart().
            rows.add(3, "android.app.Activity,onStart(),android.app.Activity,onStop(),one,27");
            Files.write(csv, rows);
            InstrumentApk2.lifeCycleEdges.clear();
            InstrumentApk2.test();
            assertEquals(2, InstrumentApk2.lifeCycleEdges.size());
            assertEquals("onStart()", InstrumentApk2.lifeCycleEdges.get(1).startmethod);
        } finally {
            Files.copy(saved, csv, StandardCopyOption.REPLACE_EXISTING);
            Files.delete(saved);
        }
    }
}
