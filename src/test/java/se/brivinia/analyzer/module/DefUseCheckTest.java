/*
 * Tests the def-use check on the sample app. A static field written in one class and read in
 * another must be reported. Backward paths must reach a callback through a recursive call.
 * detectDUViolated must name the writing method unless that write is already among the given defs.
 * SootUtil.getChildMethods must find overrides only in subclasses. The call graph is built once
 * for the whole class, and the check keeps its results in static collections, so the tests clear
 * bugReports or read stk directly.
 */
package se.brivinia.analyzer.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import se.brivinia.analyzer.loader.ApkLoader;
import se.brivinia.util.SootUtil;

import soot.Modifier;
import soot.Scene;
import soot.SootClass;
import soot.SootMethod;
import soot.VoidType;
import soot.jimple.toolkits.callgraph.CallGraph;

/** Needs sh stubs/prepare.sh: the platform jar and the sample app in stubs/out. */
public class DefUseCheckTest {
    private static CallGraph cg;

    @BeforeClass
    public static void loadSampleApp() {
        cg = ApkLoader.initializeProjectFile(MainTest.OUT + "sample.apk", MainTest.OUT + "android.jar");
    }

    private static SootClass cls(String name) {
        return Scene.v().getSootClass("com.example.sample." + name);
    }

    /**
     * Pairs a method with a field reference, the form detectDUViolated takes for both defs and
     * uses.
     */
    private static DefUseCheck.MethodRefPair pair(SootMethod mtd, SootClass cls, String field) {
        DefUseCheck.MethodRefPair pair = new DefUseCheck.MethodRefPair();
        pair.method = mtd;
        pair.ref = cls.getFieldByName(field).makeRef();
        return pair;
    }

    @Test
    public void readOfStaticFieldWrittenOnlyInAnotherClassIsReported() {
        SootMethod onCreate = cls("MainActivity").getMethodByName("onCreate");
        SootMethod bonus = cls("Scores").getMethodByName("bonus");
        // Records the write of Scores.level in MainActivity.onCreate, then checks the read of
        // level in Scores.bonus.
        DefUseCheck.checkDefStmt(onCreate);
        DefUseCheck.checkMethod(cg, bonus, 15);
        // printBugReports writes to System.out, so its output is captured in a buffer. The console
        // is restored in finally even if the call throws.
        PrintStream console = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            DefUseCheck.printBugReports();
        } finally {
            System.setOut(console);
        }
        // The whole output must match exactly, so a second report or any extra printing fails the
        // test.
        assertEquals("===== generate a use-without-def warning! =====\ndefMtd: " + onCreate + "\nuseMtd: " + bonus
                + "\nref: <com.example.sample.Scores: int level>\n\n", buffer.toString());
    }

    @Test
    public void backwardPathsEndAtOnCallersThroughRecursion() {
        SootMethod record = cls("Scores").getMethodByName("record");
        PrintStream console = System.out;
        // The path search prints as it goes, and that output is thrown away here.
        System.setOut(new PrintStream(OutputStream.nullOutputStream()));
        ArrayList<ArrayList<SootMethod>> paths;
        try {
            paths = DefUseCheck.generateBackwardTestPath(cg, record);
        } finally {
            System.setOut(console);
        }
        // record is called only from the base case of fact, and fact is called from onClick. So
        // the one expected path runs from the callback through the recursive method to the target,
        // and fact calling itself adds no further path.
        List<SootMethod> expected = List.of(cls("GameFragment").getMethodByName("onClick"),
                cls("Scores").getMethodByName("fact"), record);
        assertEquals(List.of(expected), paths);
        // The shared search stack is expected to be empty once the search has returned.
        assertTrue(DefUseCheck.stk.isEmpty());
    }

    @Test
    public void warningNamesTheMethodThatWritesTheField() {
        SootClass fragment = cls("GameFragment");
        SootMethod onAttach = fragment.getMethodByName("onAttach");
        List<DefUseCheck.MethodRefPair> ccfgDefs = List.of(pair(onAttach, fragment, "host"),
                pair(cls("Scores").getMethodByName("record"), cls("Scores"), "last"));
        List<DefUseCheck.MethodRefPair> uses = List.of(pair(fragment.getMethodByName("onActivityCreated"), fragment, "host"));
        DefUseCheck.bugReports.clear();
        // With no earlier defs, the read of host in onActivityCreated is matched to the write of
        // host in onAttach, giving one report. The write of Scores.last is to another field and
        // does not match.
        DefUseCheck.detectDUViolated(null, new ArrayList<>(), uses, ccfgDefs);
        assertEquals(1, DefUseCheck.bugReports.size());
        assertEquals(onAttach, DefUseCheck.bugReports.iterator().next().defMtd);
        DefUseCheck.bugReports.clear();
        // When the write in onAttach is passed among the defs already seen, the same read gives no
        // report.
        DefUseCheck.detectDUViolated(null, List.of(pair(onAttach, fragment, "host")), uses, ccfgDefs);
        assertTrue(DefUseCheck.bugReports.isEmpty());
    }

    @Test
    public void childMethodsComeOnlyFromSubclasses() {
        SootClass fragment = cls("GameFragment");
        // A subclass built in memory and registered as an application class overrides onStart. It
        // is therefore the one child method of GameFragment.onStart.
        SootClass sub = new SootClass("com.example.sample.HighScoreFragment", Modifier.PUBLIC);
        sub.setSuperclass(fragment);
        SootMethod onStart = new SootMethod("onStart", List.of(), VoidType.v(), Modifier.PUBLIC);
        sub.addMethod(onStart);
        Scene.v().addClass(sub);
        sub.setApplicationClass();
        assertEquals(List.of(onStart), SootUtil.getChildMethods(fragment, fragment.getMethodByName("onStart")));
        // A class that never joins the scene and has no superclass set yields no child methods.
        SootClass game = new SootClass("com.example.sample.Game", Modifier.PUBLIC);
        assertEquals(List.of(), SootUtil.getChildMethods(game, fragment.getMethodByName("onStart")));
    }
}
