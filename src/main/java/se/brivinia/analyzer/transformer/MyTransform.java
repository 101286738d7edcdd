/*
 * A Soot body transformer that runs on each method body and records the method in sootMethodSets
 * when its name matches any method in InstrumentApk2.androidCallbacks. It also notes a same-named
 * method of an interface the method's class implements. It adds an edge to its own call graph for
 * every invoke statement and every assignment whose right side is a call. The set and the graph
 * grow over all bodies and are read back through the getters or printed by traverseSet.
 */
package se.brivinia.analyzer.transformer;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import soot.Body;
import soot.BodyTransformer;
import soot.PatchingChain;
import soot.SootClass;
import soot.SootMethod;
import soot.Unit;
import soot.jimple.AbstractStmtSwitch;
import soot.jimple.AssignStmt;
import soot.jimple.InvokeExpr;
import soot.jimple.InvokeStmt;
import soot.jimple.toolkits.callgraph.CallGraph;
import soot.jimple.toolkits.callgraph.Edge;
import soot.util.Chain;

public class MyTransform extends BodyTransformer {

    /**
     * @return the callGraph
     */
    public CallGraph getCallGraph() {
        // The graph built so far, covering every body this instance has transformed.
        return callGraph;
    }

    /**
     * @return the sootMethodSets
     */
    public Set<SootMethod> getSootMethodSets() {
        return sootMethodSets;
    }

    /**
     * Built from statements only: each edge targets invokeExpr.getMethod(), the method named at
     * the call site, with no virtual-dispatch resolution.
     */
    private CallGraph callGraph=new CallGraph();
    private Set<SootMethod> sootMethodSets = new HashSet<SootMethod>();
    private static boolean flag=false;
    private static SootMethod cpyMethod=null;
    /**
     * 输出缓存在Set集合中的回调方法，形式是“class:类名 method:方法名”
     */
    public void traverseSet() {
        System.out.println("=====================");
        System.out.println("begin traverseSet method");
        // Iterates a HashSet, so the printout order is unspecified.
        Iterator<SootMethod> itr=sootMethodSets.iterator();
        while(itr.hasNext()){
            SootMethod method =itr.next();
            System.out.println("class:" + method.getDeclaringClass().getName() + " method:"
                    + method.getName().toString());
        }
        System.out.println("=====================");

    }

    /**
     * synchronized makes calls on one instance handle one body at a time, since the set and the
     * graph are shared among them.
     */
    @Override
    protected synchronized void internalTransform(Body b, String phaseName, Map options) {

        flag=false;
        PatchingChain<Unit> units = b.getUnits();
        final SootMethod sourceMethod = b.getMethod();

        //方法名与某个Android回调方法同名时，记入集合
        Iterator<SootMethod> itr=InstrumentApk2.androidCallbacks.iterator();
        while(itr.hasNext()){
            SootMethod methodtmp=itr.next();

            // Matches by name only, so any overload or unrelated method sharing a callback's name
            // counts; an empty androidCallbacks records nothing.
            if(sourceMethod.getName().equals(methodtmp.getName())){
                sootMethodSets.add(sourceMethod);
                break;
            }
        }
        Chain<SootClass> interfaces=sourceMethod.getDeclaringClass().getInterfaces();
        if(interfaces.size()!=0){
            Iterator<SootClass> itr1=interfaces.iterator();

            // The break leaves only the inner loop, so when several interfaces have a method of
            // this name, the last one iterated ends up in cpyMethod.
            while(itr1.hasNext()){
                SootClass interfaceTemp=itr1.next();

                List<SootMethod> interfaceMethods = interfaceTemp.getMethods();
                Iterator<SootMethod> itr11=interfaceMethods.iterator();

                while(itr11.hasNext()){
                    SootMethod interfaceMethod=itr11.next();
                    if(interfaceMethod.getName().equals(sourceMethod.getName())){
                        flag=true;
                        cpyMethod=interfaceMethod;
                        cpyMethod.setDeclaringClass(interfaceTemp);
                        break;
                    }
                }
            }
        }
        // A snapshot iterator walks a copy of the unit chain.
        Iterator<Unit> iter = units.snapshotIterator();

        while (iter.hasNext()) {
            Unit u = iter.next();
            u.apply(new AbstractStmtSwitch() {

                public void caseInvokeStmt(InvokeStmt stmt) {
                    InvokeExpr invokeExpr = stmt.getInvokeExpr();
                    SootMethod targetMethod = invokeExpr.getMethod();
                    //创建边
                    callGraph.addEdge(new Edge(sourceMethod, stmt, targetMethod));
                }

                /**
                 * 处理赋值语句，右边是方法调用时加边，否则忽略
                 */
                public void caseAssignStmt(AssignStmt stmt) {
                    try {
                        InvokeExpr invokeExpr = stmt.getInvokeExpr();//此处只要涉及到非方法调用的赋值语句，直接出现异常
                        SootMethod targetMethod = invokeExpr.getMethod();
                        //创建边
                        callGraph.addEdge(new Edge(sourceMethod, stmt, targetMethod));
                    } catch (RuntimeException e) {
                    }

                }

            });
        }

    }
}
