/*
 * Runs the whole analysis on the sample app and then tests its parts. These are the printed
 * warnings, the SDK levels read from the manifest and the grouping of callback graphs. They also
 * cover the splitting of API level ranges and the paths each range allows, the parsing of callback
 * signatures and execution order, and the key API check. The output of the analysis is captured
 * once before all tests, and later tests reset Soot with G.reset or build graphs in memory.
 * ApiPreconditionCheck keeps its levels in static fields, so each call to manifest changes what
 * every later path search sees.
 */
package se.brivinia.analyzer.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

import se.brivinia.analyzer.entity.CCFG;
import se.brivinia.analyzer.entity.CCFGEdge;
import se.brivinia.analyzer.entity.CCFGNode;
import se.brivinia.analyzer.entity.PICallbackEdge;
import se.brivinia.analyzer.entity.PICallbackNode;
import se.brivinia.analyzer.entity.PIGraph;

import soot.G;
import soot.Modifier;
import soot.RefType;
import soot.Scene;
import soot.SootClass;
import soot.SootMethod;
import soot.VoidType;

/** Needs sh stubs/prepare.sh: the platform jar and the sample app in stubs/out. */
public class MainTest {
    /**
     * The folder of built inputs; the other test classes also build their paths from it.
     */
    public static final String OUT = "stubs/out/";
    private static String output;

    @BeforeClass
    public static void analyseSampleApp() {
        // Main.main prints its reports, so System.out is swapped for a buffer and restored in
        // finally. The captured text is then echoed to the real console and kept for the checks.
        PrintStream console = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            Main.main(new String[] {OUT + "android.jar", OUT + "sample.apk", OUT + "AndroidManifest.xml"});
        } finally {
            System.setOut(console);
        }
        output = buffer.toString();
        console.print(output);
    }

    @Test
    public void reportsUseWithoutDefAndMissingKeyApi() {
        String fragment = "com.example.sample.GameFragment";
        // GameFragment writes host in onAttach and reads it in onActivityCreated. A
        // use-without-def warning is expected that names both methods and the field.
        assertTrue(output, output.contains("===== generate a use-without-def warning! =====\n"
                + "defMtd: <" + fragment + ": void onAttach(android.content.Context)>\n"
                + "useMtd: <" + fragment + ": void onActivityCreated(android.os.Bundle)>\n"
                + "ref: <" + fragment + ": android.app.Activity host>"));
        // onAttach is also expected in a missing-key-api warning that lists getActivity among the
        // key APIs it invokes.
        assertTrue(output, output.contains("===== generate a missing-key-api warning! =====\nIssue method: \n<"
                + fragment + ": void onAttach(android.content.Context)>\nInvoked key APIs:\n"));
        assertTrue(output, output.contains("<" + fragment + ": android.app.Activity getActivity()>()"));
    }

    /**
     * Writes a throwaway manifest with the given uses-sdk element and builds an
     * ApiPreconditionCheck on it. The object is only made for the static levels it sets.
     */
    private static void manifest(String usesSdk) throws Exception {
        File file = File.createTempFile("AndroidManifest", ".xml");
        file.deleteOnExit();
        Files.writeString(file.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\">"
                + usesSdk + "<application/></manifest>");
        new ApiPreconditionCheck(file.getPath());
    }

    @Test
    public void sdkVersionsAndTheirFallbacks() throws Exception {
        // With all three attributes, max is 25. Without max it falls back to target, 21. With only
        // min it equals min, 14. With no uses-sdk element both levels stay at 1.
        manifest("<uses-sdk android:minSdkVersion=\"9\" android:targetSdkVersion=\"21\" android:maxSdkVersion=\"25\"/>");
        assertEquals(9, ApiPreconditionCheck.getMinSdkVersion());
        assertEquals(25, ApiPreconditionCheck.getMaxSdkVersion());
        manifest("<uses-sdk android:minSdkVersion=\"9\" android:targetSdkVersion=\"21\"/>");
        assertEquals(21, ApiPreconditionCheck.getMaxSdkVersion());
        manifest("<uses-sdk android:minSdkVersion=\"14\"/>");
        assertEquals(14, ApiPreconditionCheck.getMaxSdkVersion());
        manifest("");
        assertEquals(1, ApiPreconditionCheck.getMinSdkVersion());
        assertEquals(1, ApiPreconditionCheck.getMaxSdkVersion());
    }

    @Test
    public void loadPIGraphGroupsConsecutiveRowsByNo() {
        // G.reset clears the Soot state left by earlier loads, so the APK is read afresh.
        G.reset();
        List<PIGraph> graphs = Main.loadPIGraph(OUT + "sample.apk", null, OUT + "android.jar");
        // Two graphs are expected, each with four edges and each running from the * start node to
        // the $ end node.
        assertEquals(2, graphs.size());
        for (PIGraph graph : graphs) {
            assertEquals(4, graph.getEdgeNum());
            assertEquals("* : *", graph.getStartNode().toString());
            assertEquals("$ : $", graph.getEndNode().toString());
        }
        assertEquals(4, graphs.get(0).getNodeNum());
    }

    @Test
    public void aClassThatFailsLeavesTheOtherClassesAnalysed() {
        G.reset();
        List<PIGraph> graphs = Main.loadPIGraph(OUT + "sample.apk", null, OUT + "android.jar");
        // Adds an abstract Fragment subclass whose onAttach is abstract and so has no body. It is
        // placed first among the application classes. The test expects the sample's one warning to
        // be found all the same.
        SootClass base = new SootClass("com.example.sample.BaseFragment", Modifier.PUBLIC | Modifier.ABSTRACT);
        base.setSuperclass(Scene.v().getSootClass("android.app.Fragment"));
        base.addMethod(new SootMethod("onAttach", List.of(RefType.v("android.content.Context")), VoidType.v(),
                Modifier.PUBLIC | Modifier.ABSTRACT));
        Scene.v().addClass(base);
        base.setApplicationClass();
        Scene.v().getApplicationClasses().remove(base);
        Scene.v().getApplicationClasses().addFirst(base);
        // generateCCFG depends on the SDK levels, so the sample's own manifest is loaded again
        // after earlier tests may have changed them.
        new ApiPreconditionCheck(OUT + "AndroidManifest.xml");
        DefUseCheck.bugReports.clear();
        Main.generateCCFG(graphs.get(0));
        // The class is removed straight away so later tests see the scene without it.
        Scene.v().removeClass(base);
        // Exactly one report, the onAttach and onActivityCreated case of the sample.
        assertEquals(1, DefUseCheck.bugReports.size());
    }

    @Test
    public void equalEdgesAndNodesAreKeptOnce() {
        PIGraph graph = new PIGraph();
        // Adding an equal edge twice keeps only one, and the edge count agrees with the list size.
        edge(graph, "*", "a", 1, 22);
        edge(graph, "*", "a", 1, 22);
        assertEquals(1, graph.getEdges().size());
        assertEquals(1, graph.getEdgeNum());
        CCFGNode node = new CCFGNode();
        node.setMtdSig("void onStop()");
        // Two nodes with the same method signature count as equal in a hash set.
        CCFGNode same = new CCFGNode();
        same.setMtdSig("void onStop()");
        assertEquals(1, new HashSet<>(List.of(node, same)).size());
    }

    private static PICallbackNode node(String mtd) {
        PICallbackNode node = new PICallbackNode();
        // The start marker * and the end marker $ are used as their own class, and every other
        // node is a Fragment method.
        node.setCls(mtd.equals("*") || mtd.equals("$") ? mtd : "android.app.Fragment");
        node.setMtd(mtd);
        return node;
    }

    private static void edge(PIGraph graph, String from, String to, int startApi, int endApi) {
        PICallbackEdge edge = new PICallbackEdge();
        edge.setStartNode(node(from));
        edge.setEndNode(node(to));
        edge.setStartAPIlevel(startApi);
        edge.setEndAPILevel(endApi);
        graph.addEdge(edge);
    }

    /**
     * Renders each exec path from the start node as its method names joined by spaces. A sorted
     * set makes the result independent of the order the search finds paths in.
     */
    private static Set<String> paths(PIGraph graph) {
        Set<String> paths = new TreeSet<>();
        for (List<PICallbackNode> path : PIGraphTraverse.getExecPath(graph.getStartNode(), graph)) {
            List<String> mtds = new ArrayList<>();
            path.forEach(n -> mtds.add(n.getMtd()));
            paths.add(String.join(" ", mtds));
        }
        return paths;
    }

    @Test
    public void execPathsFollowTheRangesOfMinAndMaxSdk() throws Exception {
        PIGraph graph = new PIGraph();
        // The edges span 1–22, 23–27, 23–27 and 1–27. The split is expected to yield exactly 1 ->
        // 22, 22 -> 23 and 23 -> 27.
        edge(graph, "*", "a", 1, 22);
        edge(graph, "*", "c", 23, 27);
        edge(graph, "c", "a", 23, 27);
        edge(graph, "a", "$", 1, 27);
        assertEquals("[1 -> 22, 22 -> 23, 23 -> 27]", new TreeSet<>(
                PIGraphTraverse.identifyAPILevelRanges(graph).stream().map(Object::toString).toList()).toString());
        // With min 15 and target 27, the app spans both ranges, so both paths appear. With min 24,
        // the 1–22 edge from * to a drops out, leaving only * c a $. With target 19, the 23–27
        // edges drop out, leaving only * a $.
        manifest("<uses-sdk android:minSdkVersion=\"15\" android:targetSdkVersion=\"27\"/>");
        assertEquals(Set.of("* a $", "* c a $"), paths(graph));
        manifest("<uses-sdk android:minSdkVersion=\"24\" android:targetSdkVersion=\"27\"/>");
        assertEquals(Set.of("* c a $"), paths(graph));
        manifest("<uses-sdk android:minSdkVersion=\"9\" android:targetSdkVersion=\"19\"/>");
        assertEquals(Set.of("* a $"), paths(graph));
    }

    @Test
    public void rangesOfManyEdgesAreSplitToTheSmallest() {
        PIGraph graph = new PIGraph();
        // Overlapping and nested ranges, so splitting has to cut them into several pieces.
        int[][] ranges = {{1, 27}, {23, 27}, {1, 22}, {14, 27}, {5, 10}, {8, 20}};
        for (int[] range : ranges) {
            edge(graph, "*", "m" + range[0] + "_" + range[1], range[0], range[1]);
        }
        Set<APILevelRange> split = PIGraphTraverse.identifyAPILevelRanges(graph);
        assertTrue(split.size() >= 3);
        for (APILevelRange a : split) {
            for (APILevelRange b : split) {
                // No range in the result may contain a different one, so each is one of the
                // smallest pieces.
                assertTrue(a + " holds " + b, a.equals(b) || !(a.startAPILevel <= b.startAPILevel && a.endAPILevel >= b.endAPILevel));
            }
        }
    }

    @Test
    public void callbackSignaturesMatchShortNamesAndFirstTokens() {
        // The class prefix and return type run straight into the method name. Parameter types come
        // back without their names, and empty parentheses give one empty string.
        assertArrayEquals(new String[] {"AttributeSet", "int"},
                Main.processCallbackStr("Viewvoid onInflate(AttributeSet attrs,int defStyle)"));
        assertArrayEquals(new String[] {""}, Main.processCallbackStr("Fragmentvoid onStart()"));
        // After the callback list is read, the GameFragment callbacks that match go on the one
        // edge. The expected four are the lifecycle overrides, without onClick.
        Main.readCallbackAPIList("callback_api.csv");
        CCFG ccfg = new CCFG();
        ccfg.addEdge(new CCFGEdge(null, null));
        Main.insertToEdgeSet(ccfg, Scene.v().getSootClass("com.example.sample.GameFragment"));
        Set<String> callbacks = new TreeSet<>();
        for (CCFGNode node : ccfg.getEdges().get(0).getCallbackSet()) {
            callbacks.add(node.getCallbackMtd().getSubSignature());
        }
        assertEquals("[void onActivityCreated(android.os.Bundle), void onAttach(android.content.Context),"
                + " void onPause(), void onStart()]", callbacks.toString());
    }

    @Test
    public void executionOrderPutsTheEndCallbackOnTheEdgeIntoIt() {
        SootClass fragment = Scene.v().getSootClass("com.example.sample.GameFragment");
        SootMethod onStart = fragment.getMethodByName("onStart");
        CCFGNode start = new CCFGNode();
        start.setCallbackMtd(onStart);
        start.setMtdSig(onStart.getSubSignature());
        CCFG ccfg = new CCFG();
        ccfg.addNode(start);
        ccfg.addEdge(new CCFGEdge(null, start));
        ccfg.addEdge(new CCFGEdge(start, null));
        // With onActivityCreated as the executed callback, the onStart node is expected on edge 0,
        // which ends at it. It must not be on edge 1, which leaves it.
        Main.readExecutionOrder("exec_order.csv");
        Main.insertCallbackNodeToSet(ccfg, List.of(fragment.getMethodByName("onActivityCreated")));
        assertEquals(Set.of(start), ccfg.getEdges().get(0).getCallbackSet());
        assertTrue(ccfg.getEdges().get(1).getCallbackSet().isEmpty());
    }

    @Test
    public void keyApiCheckLeavesInheritedMethodsInTheirClass() {
        SootClass fragment = Scene.v().getSootClass("android.app.Fragment");
        // Checking onStart, which calls the inherited setRetainInstance, must leave that method
        // declared by Fragment and not move it to GameFragment.
        KeyAPICheck.checkMethod(Scene.v().getSootClass("com.example.sample.GameFragment").getMethodByName("onStart"));
        assertEquals(fragment, fragment.getMethod("void setRetainInstance(boolean)").getDeclaringClass());
    }
}
