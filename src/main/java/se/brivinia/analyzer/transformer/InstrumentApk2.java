/*
 * Static helpers around a Soot scene built from one APK. initsoot configures Soot for
 * whole-program analysis of the APK against a fixed android.jar with the Spark call graph, loads
 * the classes, and then fills androidCallbacks with every method of the classes listed in a
 * callback file; MyTransform reads that set. test loads lifecycle edges with API-level bounds from
 * a CSV. The two add...LifeCycleEdges methods gather each Activity or Fragment subclass's
 * lifecycle overrides in lifecycle order, and backwardTrace prints caller chains from the call
 * graph.
 */
package se.brivinia.analyzer.transformer;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

import soot.MethodOrMethodContext;
import soot.Scene;
import soot.SootClass;
import soot.SootMethod;
import soot.jimple.toolkits.callgraph.CallGraph;
import soot.jimple.toolkits.callgraph.Sources;
import soot.options.Options;
import soot.util.Chain;

public class InstrumentApk2 {
    /**
     * One row of the lifecycle CSV: an edge from one class and method to another, valid from API
     * level startapi to endapi.
     */
    public static class lifeCycleEdge{
        String startclass;
        String startmethod;
        String endclass;
        String endmethod;
        int startapi;
        int endapi;
        lifeCycleEdge(){

        }
    }
    /**
     * Methods on the current backwardTrace chain, with the traced method at the bottom and its
     * callers above it.
     */
    private static Stack<SootMethod> stk=new Stack<SootMethod>();
    private static Map<String,Boolean> visited = new HashMap<String, Boolean>();
    /**
     * Filled by makeCallBackSets; MyTransform matches method names against it, so it must be
     * filled before that transformer runs.
     */
    static Set<SootMethod > androidCallbacks = new HashSet<SootMethod>();
    public final static String androidJar = "/Users/analyst/Documents/android--1/android.jar";
    public final static String APK = "/Users/analyst/Documents/Research/apkFile/Simple Solitaire Collection.apk";
    private static CallGraph cg = null;

    /**
     * Column names given to the CSV parser, in the order that test reads the columns by index.
     */
    private static final String [] FILE_HEADER = { "startclass","startmethod","endclass", "endmethod" ,"startapi","endapi"};
    public static List<lifeCycleEdge> lifeCycleEdges=new ArrayList<lifeCycleEdge>();

    public static void initsoot() {

        // Every option is set before loadNecessaryClasses, which loads the classes under them;
        // phantom refs let code refer to classes found in neither the APK nor the jar.
        Options.v().set_allow_phantom_refs(true);
        Options.v().set_prepend_classpath(true);
        Options.v().set_output_format(Options.output_format_dex);
        // Forcing the jar makes Soot use this one jar instead of choosing one by the APK's target
        // SDK.
        Options.v().set_force_android_jar(androidJar);
        Options.v().set_src_prec(Options.src_prec_apk);
        Options.v().set_process_dir(Collections.singletonList(APK));
        Options.v().setPhaseOption("cg.spark", "on");

        Options.v().set_whole_program(true);
        // Basic classes must be registered before loading so that they are resolved at signature
        // level along with the rest.
        Scene.v().addBasicClass("java.io.PrintStream",SootClass.SIGNATURES);
        Scene.v().addBasicClass("java.lang.ThreadGroup",SootClass.SIGNATURES);
        Scene.v().addBasicClass("android.os.PowerManager",SootClass.SIGNATURES);

        Scene.v().loadNecessaryClasses();

        // Runs after loading because it looks classes up in the scene.
        makeCallBackSets();

    }
    /**
     * Walks up from cls's parent and reports whether any ancestor with "android." in its name also
     * contains superClassName as a substring. For "Activity", an ancestor android.app.ListActivity
     * counts, and cls itself is never tested.
     */
    public static boolean checkSuperClass(SootClass cls,String superClassName){
        SootClass superCls = cls;
        while (superCls.hasSuperclass()) {
            superCls = superCls.getSuperclass();
            if (superCls != null  && superCls.toString().contains("android.")){
                if (superCls.getName().contains(superClassName)) {
                    return true;
                }
            }
        }
        return false;
    }
    public static void test(){
        // Create the CSVFormat object with the header mapping
        String filepath="./src/lifecycle.csv";
        FileReader fileReader = null;
        CSVParser csvFileParser = null;
        // With an explicit header the parser does not skip the file's first line, so that line
        // comes back as record 0.
        CSVFormat csvFileFormat = CSVFormat.DEFAULT.withHeader(FILE_HEADER);
        try {
            //initialize FileReader object
            fileReader = new FileReader(filepath);

            //initialize CSVParser object
            csvFileParser = new CSVParser(fileReader, csvFileFormat);
            //Get a list of CSV file records
            List<CSVRecord> csvRecords = csvFileParser.getRecords();
            //Read the CSV file records starting from the second record to skip the header
            for (int i = 1; i < csvRecords.size(); i++) {
                CSVRecord record = csvRecords.get(i);
                //Create a new lifecycle edge and fill its data
                String startclass=record.get(0);
                String startmethod=record.get(1);
                String endclass=record.get(2);
                String endmethod=record.get(3);
                String startapi=record.get(4);
                String endapi=record.get(5);
                lifeCycleEdge edge=new lifeCycleEdge();
                edge.startclass=startclass;edge.startmethod=startmethod;
                edge.endclass=endclass;edge.endmethod=endmethod;
                // A non-numeric level throws NumberFormatException; the catch below ends the
                // reading there and keeps the edges added before that row.
                edge.startapi=Integer.parseInt(startapi);edge.endapi=Integer.parseInt(endapi);
                // lifeCycleEdges is not cleared here, so each call appends the file's rows again.
                lifeCycleEdges.add(edge);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if(fileReader != null && csvFileParser != null) {
                    fileReader.close();
                    csvFileParser.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Set<Integer> apiLevelSet=new HashSet<Integer>();
        for(lifeCycleEdge edge:lifeCycleEdges){
            apiLevelSet.add(edge.startapi);
            // Each edge contributes its first level and the level after its last, e.g. 14 and 21
            // for levels 14 to 20: the points where the edge starts and stops applying.
            apiLevelSet.add(edge.endapi+1);
        }
        Iterator<Integer> iter=apiLevelSet.iterator();
        while (iter.hasNext()){
            int ele=iter.next();
        }
    }
    public static ArrayList<ArrayList<SootMethod>>  addFragmentLifeCycleEdges(CallGraph cg){
        ArrayList<ArrayList<SootMethod>> paths=new ArrayList<ArrayList<SootMethod>>();
        //available between the lifecycle callback methods
        String[] lifecycle1 = {"onInflate(android.content.Context","onInflate(android.app.Activity",
                "onAttach(android.content.Context)", "onAttach(android.app.Activity)",
                "onCreate(android.os.Bundle)" ,"onCreateView(android.view.LayoutInflater,android.view.ViewGroup,android.os.Bundle)",
                "onActivityCreated(android.os.Bundle)","onStart()","onResume()"};
        String [] lifecycle2={"onPause()","onStop()","onDestroyView()","onDestroy(","onDetach()"};


        Chain<SootClass> sootClasses = Scene.v().getApplicationClasses();
        for(SootClass cls:sootClasses) {
            if (!cls.hasSuperclass())
                continue;
            if(checkSuperClass(cls,"Fragment")){
                // Unlike the Activity version, this also searches ancestors' methods; the filter
                // below removes only methods declared in android.* classes, so a method inherited
                // from a non-android base class stays.
                List<SootMethod> mtdList = new ArrayList<SootMethod>(cls.getMethods());
                SootClass superclass=cls;
                while(superclass.hasSuperclass()){
                    superclass=superclass.getSuperclass();
                    mtdList.addAll(superclass.getMethods());
                }
                ArrayList<SootMethod> lifecycleCallback=new ArrayList<SootMethod>();
                // Patterns are matched as substrings of the subsignature, so
                // "onInflate(android.content.Context", which has no closing parenthesis, catches
                // any onInflate whose first parameter is a Context.
                for(String sig:lifecycle1){
                    for(SootMethod mtd:mtdList){
                        if(mtd.getSubSignature().contains(sig)){
                            lifecycleCallback.add(mtd);
                        }
                    }
                }
                for(String sig:lifecycle2){
                    for(SootMethod mtd:mtdList){
                        if(mtd.getSubSignature().contains(sig)){
                            lifecycleCallback.add(mtd);
                        }
                    }
                }
                ArrayList<SootMethod> anotherLifeCycleCallback=new ArrayList<SootMethod>();
                for(int i=0;i<lifecycleCallback.size();i++){
                    SootMethod mtd=lifecycleCallback.get(i);
                    // Keeps methods declared outside android.* classes; a class with none of them
                    // yields no list.
                    if(!mtd.getDeclaringClass().toString().startsWith("android.")){
                        anotherLifeCycleCallback.add(mtd);
                    }
                }
                if(anotherLifeCycleCallback.size()>0)
                    paths.add(anotherLifeCycleCallback);
            }

        }
        return paths;
    }
    public static ArrayList<ArrayList<SootMethod>>  addActivityLifeCycleEdges(CallGraph cg){
        ArrayList<ArrayList<SootMethod>> paths=new ArrayList<ArrayList<SootMethod>>();
        //available between the lifecycle callback methods
        String[] lifecycle1={"onCreate(","onStart(","onResume("};
        // onStart( appears both here and in lifecycle1, so an overridden onStart is listed twice:
        // once for the first start and once after onRestart.
        String[] lifecycle2={"onPause(","onStop(","onRestart(","onStart("};
        String [] lifecycle3={"onStop(","onDestroy("};

        Chain<SootClass> sootClasses = Scene.v().getApplicationClasses();
        for(SootClass cls:sootClasses) {
            if (!cls.hasSuperclass())
                continue;
            if(checkSuperClass(cls,"Activity")){
                // Only the class's own methods are searched, so callbacks implemented in an app
                // base class are not listed for its subclasses.
                List<SootMethod> mtdList = cls.getMethods();
                ArrayList<SootMethod> lifecycleCallback=new ArrayList<SootMethod>();
                for(String sig:lifecycle1){
                    for(SootMethod mtd:mtdList){
                        if(mtd.getSubSignature().contains(sig)){
                            lifecycleCallback.add(mtd);
                        }
                    }
                }
                for(String sig:lifecycle2){
                    for(SootMethod mtd:mtdList){
                        if(mtd.getSubSignature().contains(sig)){
                            lifecycleCallback.add(mtd);
                        }
                    }
                }
                for(String sig:lifecycle3){
                    for(SootMethod mtd:mtdList){
                        if(mtd.getSubSignature().contains(sig)){
                            lifecycleCallback.add(mtd);
                        }
                    }
                }
                ArrayList<SootMethod> anotherLifeCycleCallback=new ArrayList<SootMethod>();
                for(int i=0;i<lifecycleCallback.size();i++){
                    SootMethod mtd=lifecycleCallback.get(i);
                    if(!mtd.getDeclaringClass().toString().startsWith("android.")){
                        anotherLifeCycleCallback.add(mtd);
                    }
                }
                if(anotherLifeCycleCallback.size()>0)
                    paths.add(anotherLifeCycleCallback);
            }

        }
        return paths;
    }
    /**
     * Walks backwards depth-first over call-graph edges into m. For each caller whose name starts
     * with "on", it prints the chain so far followed by that caller, and it keeps tracing from
     * every caller whether or not that caller matched.
     */
    private static void backwardTrace(CallGraph cg,SootMethod m){
        stk.push(m);
        Iterator<MethodOrMethodContext> csources = new Sources(cg.edgesInto(m));
        if(csources!=null){
            while (csources.hasNext()) {
                SootMethod c = (SootMethod) csources.next();
                if(c.getName().startsWith("on")){
                    System.out.println("path");
                    traversalStack();
                    System.out.print("->"+c.getDeclaringClass().getName()+" : "+c.getName());
                    System.out.println();
                }
                backwardTrace(cg,c);
            }
        }
        // Popping after all callers leaves stk holding only the chain up to the method whose trace
        // called this one.
        stk.pop();

    }
    private static void traversalStack(){

        // Index 0 is the method the trace started from, so the chain prints outward from it to its
        // callers.
        for(int i=0;i<stk.size();i++){
            SootMethod method=stk.get(i);
            System.out.print("->"+method.getDeclaringClass().getName()+":"+method.getName());
        }

    }

    private static void makeCallBackSets() {
        BufferedReader in;
        try {
            in = new BufferedReader(new FileReader("/Users/analyst/Documents/GitHub/ExperimentProgram/src/AndroidCallbacks.txt"));
            String temp = null;

            List<SootMethod> methodList = null ;
            // Each line is taken as a fully qualified class name, and all of that class's methods,
            // not only callback ones, join the set.
            while((temp=in.readLine())!=null){
                SootClass tempClass = Scene.v().getSootClass(temp);
                methodList = tempClass.getMethods();
                for(int i=0;i<methodList.size();i++){
                    androidCallbacks.add(methodList.get(i));
                }
            }
            in.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
