/*
 * Finds fields that a class reads but never writes, where a write to the same field has been seen
 * elsewhere, and records each such read as a report. For each method of a class, checkDefStmt and
 * checkUseStmt walk the method and the non-library callees it reaches breadth first, collecting
 * field writes and reads as MethodRefPair entries. detectDUViolated then matches these entries by
 * the text of the field reference. Static field writes also accumulate in the shared
 * staticMethodDefPairs list across calls, so a later class is compared against writes found while
 * analysing earlier ones. A separate part walks the call graph backwards from a method and records
 * caller chains that start at methods named "on...", using the shared stk stack.
 */
package se.brivinia.analyzer.module;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;

import se.brivinia.analyzer.entity.CCFGNode;

import soot.Body;
import soot.MethodOrMethodContext;
import soot.PatchingChain;
import soot.Scene;
import soot.SootClass;
import soot.SootFieldRef;
import soot.SootMethod;
import soot.Unit;
import soot.Value;
import soot.ValueBox;
import soot.jimple.AssignStmt;
import soot.jimple.InstanceFieldRef;
import soot.jimple.InvokeExpr;
import soot.jimple.InvokeStmt;
import soot.jimple.StaticFieldRef;
import soot.jimple.toolkits.callgraph.CallGraph;
import soot.jimple.toolkits.callgraph.Sources;

public class DefUseCheck {
	
	/**
	 * One flagged read: the method that writes the field elsewhere, the method that reads it, and
	 * the field. Equality covers all three, and the hash is the sum of their hashes, so duplicate
	 * reports collapse in the bugReports set.
	 */
	public static class DefUseBugReport {
		SootMethod defMtd;
		SootMethod useMtd;
		SootFieldRef ref;
		
		public DefUseBugReport(SootMethod defMtd, SootMethod useMtd, SootFieldRef ref) {
			this.defMtd = defMtd;
			this.useMtd = useMtd;
			this.ref = ref;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof DefUseBugReport) {
				DefUseBugReport bugReport = (DefUseBugReport)obj;
				if (this.defMtd.equals(bugReport.defMtd) && this.useMtd.equals(bugReport.useMtd) && this.ref.equals(bugReport.ref)) {
					return true;
				}
			}
			return false;
		}
		
		@Override
		public int hashCode() {
			return this.defMtd.hashCode() + this.useMtd.hashCode() + this.ref.hashCode();
		}

	};
	
	/**
	 * checkDefStmt appends every static field write it finds here, with no de-duplication and no
	 * clearing in this class, so the list grows over all analysed methods.
	 */
	public static List<MethodRefPair> staticMethodDefPairs = new ArrayList<MethodRefPair>();
	public static List<MethodRefPair> staticMethodUsePairs = new ArrayList<MethodRefPair>();
	/**
	 * Holds the current backward call chain, with the starting method at the bottom. backwardTrace
	 * pushes and pops it, and traversalBackwardStack reads it.
	 */
	public static Stack<SootMethod> stk = new Stack<SootMethod>();
	
	public static Set<DefUseBugReport> bugReports = new HashSet<DefUseBugReport>();

	public static boolean checkMethod(CallGraph cg, SootMethod mtd, int preconditionApiLevel) {
		SootClass cls = mtd.getDeclaringClass();
		List<SootClass> clsList = new ArrayList<SootClass>();
		Iterator<SootClass> it = Scene.v().getApplicationClasses().iterator();
		while (it.hasNext()) {
			SootClass subcls = it.next();
			if (checkSuperClass(subcls, cls.getName())) {
				clsList.add(subcls);
			}
		}
		// The analysis covers every method of mtd's declaring class, not just mtd itself.
		checkSubMethod(cg, mtd);
		return false;
	}
	
	/**
	 * Starts from the superclass of cls, so cls itself never counts, and matches by substring: a
	 * superclass named a.b.BaseActivity matches both "BaseActivity" and "Activity".
	 */
	public static boolean checkSuperClass(SootClass cls, String superClassName) {
		SootClass superCls = cls;
		while(superCls.hasSuperclass()) {
			superCls = superCls.getSuperclass();
			if (superCls != null && superCls.getName().contains(superClassName)) {
				return true;
			}
		}
		return false;
	}
		
	public static void checkSubMethod(CallGraph cg, SootMethod mtd) {
		SootClass cls = mtd.getDeclaringClass();
		List<SootMethod> methodList = cls.getMethods();
			 List<MethodRefPair> defUnits = new ArrayList<MethodRefPair>();
			 List<MethodRefPair> useUnits = new ArrayList<MethodRefPair>();
			
			 // bail out when the method has no body
			 try {
				 mtd.getActiveBody();
			} catch (RuntimeException e) {
				return; 
			}
			 
			 // Each method contributes its own writes and reads plus those of the callees it
			 // reaches, so one field can appear many times in both lists.
			 for (SootMethod method : methodList) {
				 List<MethodRefPair> tempDefList = checkDefStmt(method);
				 defUnits.addAll(tempDefList);
				 
				 List<MethodRefPair> tempUseList = checkUseStmt(method);
				 useUnits.addAll(tempUseList);
			 }

			 // The writes known elsewhere are the static ones that checkDefStmt has recorded.
			 detectDUViolated(null, defUnits, useUnits, staticMethodDefPairs);
	}
	
	/**
	 * For each read, looks for a write of the same field in defUnits and in ccfgDefList, comparing
	 * field references by their text. A report is made only when defUnits has no write but
	 * ccfgDefList does. For example, a read of <A: int count> in m, with no write in defUnits and
	 * a write in n listed in ccfgDefList, gives the report (n, m, count).
	 */
	public static void detectDUViolated(List<CCFGNode> piNodeList, List<MethodRefPair> defUnits, List<MethodRefPair> useUnits, List<MethodRefPair> ccfgDefList) {
		Iterator<MethodRefPair> useIt = useUnits.iterator();
		while ( useIt.hasNext() ) {
			MethodRefPair useUnit = useIt.next();
			SootMethod useMtd = useUnit.method;
			SootFieldRef useRef = useUnit.ref;
			boolean hasDefUnit = false;
			SootMethod tmpDefMtd = null;
			Iterator<MethodRefPair> defIt = defUnits.iterator(); 
			while ( defIt.hasNext() ) {
				MethodRefPair defUnit = defIt.next();
				tmpDefMtd = defUnit.method;
				SootFieldRef defRef = defUnit.ref;			
				if (defRef.toString().equals(useRef.toString())) {
					hasDefUnit = true;
				}
			}
			
			boolean hasCcfgDefList = false;
			
			// When several listed entries write the field, the method of the last one becomes the
			// reported writer.
			for (MethodRefPair defUnit : ccfgDefList) {
				SootFieldRef defRef = defUnit.ref;			
				if (defRef.toString().equals(useRef.toString())) {
					 tmpDefMtd = defUnit.method;
					 hasCcfgDefList = true;
				}
			}
			
			if (!hasDefUnit && hasCcfgDefList) {
				DefUseBugReport bugReport = new DefUseBugReport(tmpDefMtd, useMtd, useRef);
				bugReports.add(bugReport);
				// Returning here ends the whole scan, so one call adds at most one report.
				return;
			}
		}
	}

	

	/**
	 * Prints the direct callers of sootMethod, then returns the "on..." caller chains gathered by
	 * backwardTrace.
	 */
	public static ArrayList<ArrayList<SootMethod>> generateBackwardTestPath(CallGraph cg, SootMethod sootMethod) {
		ArrayList<ArrayList<SootMethod>> pathList = new ArrayList<ArrayList<SootMethod>>();
		
		Iterator<MethodOrMethodContext> csources = new Sources(cg.edgesInto(sootMethod));	
		while (csources.hasNext()) {
			SootMethod c = (SootMethod) csources.next();
			System.out.println("SootMethod: " + c);
		}
		backwardTrace(cg, sootMethod, pathList);
		
		return pathList;
	}

	/**
	 * A path is recorded for each caller whose name starts with "on". The recursion continues past
	 * those callers too, but not into a caller already on the current chain.
	 */
	public static void backwardTrace(CallGraph cg, SootMethod m, ArrayList<ArrayList<SootMethod>> methodList) {
		// The current method is pushed first, so a path recorded for one of its callers includes
		// it.
		stk.push(m);
		Iterator<MethodOrMethodContext> csources = new Sources(cg.edgesInto(m));
		if (csources != null) {
			while (csources.hasNext()) {
				SootMethod c = (SootMethod) csources.next();
				if (c.getName().startsWith("on")) {
					// Reading the stack from top to bottom gives m back to the start method, and c
					// is put in front. For a start method T called by A, where A is called by
					// onCreate, the path is [onCreate, A, T].
					ArrayList<SootMethod> tempPath = traversalBackwardStack();
					tempPath.add(0, c);
					methodList.add(tempPath);
				} 
				if (!stk.contains(c)) {
					backwardTrace(cg, c, methodList);
				}
			}
		}
		// Popping restores the stack to the caller's chain before the next sibling caller is
		// tried, which also lets a method reappear on a different branch.
		stk.pop();
	}
	
	

	/**
	 * Returns true when some entry writes the same field from a different method, comparing both
	 * field and method by their text. A pair that matches only itself gives false.
	 */
	public static boolean checkAnotherDef(MethodRefPair methodRefPair, List<MethodRefPair> defUnits) {
		SootMethod defMtd = methodRefPair.method;
		SootFieldRef defRef = methodRefPair.ref;
		Iterator<MethodRefPair> it = defUnits.iterator();
		while (it.hasNext()) {
			MethodRefPair defUnit = it.next();
			SootMethod anotherMtd = defUnit.method;
			SootFieldRef anotherRef = defUnit.ref;
			if(anotherRef.toString().equals(defRef.toString())) {
				if(!defMtd.toString().equals(anotherMtd.toString())){
					return true;
				}
			}
		}
		return false;
		}
	
				
				

	/**
	 * Collects every instance or static field read in method and in the callees reached breadth
	 * first from it. Calls into classes whose names start with "android" or "java", calls of a
	 * method to itself, and callees whose signature was already polled are not followed. Entries
	 * are not de-duplicated, so a field read twice yields two pairs.
	 */
	public static List<MethodRefPair> checkUseStmt(SootMethod method) {
		List<MethodRefPair> useUnits = new ArrayList<MethodRefPair>();
		Set<SootMethod> visitedMethods = new HashSet<SootMethod>();
		Queue<SootMethod> methodQueue = new LinkedList<SootMethod>();
		methodQueue.add(method);
		while(methodQueue.size() > 0) {
			SootMethod tmpMethod = methodQueue.poll();
			visitedMethods.add(tmpMethod);
			// A method without an active body contributes nothing, but it is already marked
			// visited.
			if (!tmpMethod.hasActiveBody()){
				continue;
			}
			Body body = tmpMethod.getActiveBody();
			PatchingChain<Unit> units = body.getUnits();
			for (Unit u : units) {
				List<ValueBox> useBoxes = u.getUseBoxes();
				Iterator<ValueBox> iter = useBoxes.iterator();
				
				while(iter.hasNext()) {
					ValueBox valuebox = iter.next();
					Value val = valuebox.getValue();

					if (val instanceof InstanceFieldRef) {
						 InstanceFieldRef instanceFieldRef = (InstanceFieldRef) val;
						  SootFieldRef fieldRef = instanceFieldRef.getFieldRef();
						  MethodRefPair pair = new MethodRefPair();
						  pair.method = tmpMethod;
						  pair.ref = fieldRef;
						  useUnits.add(pair);
					} else if (val instanceof StaticFieldRef) {
						 StaticFieldRef staticFieldRef = (StaticFieldRef) val;
						  SootFieldRef fieldRef = staticFieldRef.getFieldRef();
						  MethodRefPair pair = new MethodRefPair();
						  pair.method = tmpMethod;
						  pair.ref = fieldRef;
						  useUnits.add(pair);
					} else if (val instanceof InvokeExpr) {
						InvokeExpr invokeExpr = (InvokeExpr) val;
						SootMethod invokeMtd = invokeExpr.getMethod();
						// The two empty branches leave library calls and direct self-calls
						// unqueued.
						if (invokeMtd.getDeclaringClass().getName().startsWith("android") || invokeMtd.getDeclaringClass().getName().startsWith("java")) {
						} else if (tmpMethod.getSignature().equals(invokeMtd.getSignature())) {
						} else {
							boolean exist = false;
							for (SootMethod visMethod : visitedMethods) {
								if (visMethod.getSignature().equals(invokeMtd.getSignature())) {
									exist = true;
								}
							}
							if (!exist) {
								methodQueue.add(invokeMtd);
							}
						}
					}
				}
			}
		}
		return useUnits;
	}

	/**
	 * Drops reports whose writer is a constructor (its text contains "<init>") and keeps one
	 * report per writing method. Which report survives depends on the set's iteration order.
	 */
	public static void printBugReports() {
		Set<DefUseBugReport> defUseBugReportSet = new HashSet<DefUseBugReport>();
		for (DefUseBugReport br1 : bugReports){
			if (br1.defMtd.toString().contains("<init>")) {
				continue;
			}
			
			boolean added = true;
			for (DefUseBugReport br2 : defUseBugReportSet) {
				if (br2.defMtd.equals(br1.defMtd)) {
					added = false;
					break;
				}
			}
			
			if (added == true) {
				defUseBugReportSet.add(br1);
			}
		}
		for (DefUseBugReport bugReport : defUseBugReportSet){
			System.out.println("===== generate a use-without-def warning! =====");
			System.out.println("defMtd: " + bugReport.defMtd);
			System.out.println("useMtd: " + bugReport.useMtd);
			System.out.println("ref: " + bugReport.ref);
			System.out.println();
		}
	}
	
	/**
	 * Returns the stack from top to bottom as a new list, printing each step as ->class:name on
	 * one line with no trailing newline.
	 */
	public static ArrayList<SootMethod> traversalBackwardStack() {
		ArrayList<SootMethod> path = new ArrayList<SootMethod>();
		for(int i = stk.size() - 1; i >= 0; i--) {
			SootMethod method = stk.get(i);
			path.add(method);
			System.out.print("->" + method.getDeclaringClass().getName() + ":" + method.getName());
		}
		return path;
	}
	
	/**
	 * Collects field writes from assignments in method and in the callees reached breadth first,
	 * and returns an empty list for null or a method without a body. Only calls that form a
	 * statement by themselves are followed; a call whose result is assigned is not. Pairs are
	 * de-duplicated per method and field, but static writes are also appended to
	 * staticMethodDefPairs each time they occur.
	 */
	public static List<MethodRefPair> checkDefStmt(SootMethod method) {
		List<MethodRefPair> defUnits = new ArrayList<MethodRefPair>();
		
		if (method == null || !method.hasActiveBody()){
			return defUnits;
		}
		Set<SootMethod> visited = new HashSet<SootMethod>();
		Queue<SootMethod> mtdQueue = new LinkedList<SootMethod>();
		mtdQueue.add(method);
		while (mtdQueue.size() > 0) {
			SootMethod tmpMethod = mtdQueue.poll();
			visited.add(tmpMethod);
			if (!tmpMethod.hasActiveBody()){
				continue;
			}
			
			Body body = tmpMethod.getActiveBody();
			PatchingChain<Unit> units = body.getUnits();
			for (Unit u : units) {
				// The def boxes of an AssignStmt hold its left-hand side, so only fields written
				// by plain assignment are found.
				List<ValueBox> defBoxes = u.getDefBoxes();
				if (u instanceof AssignStmt) {
					Iterator<ValueBox> iter = defBoxes.iterator(); 
					
					while(iter.hasNext()){
					    ValueBox valuebox = iter.next();
					    Value val = valuebox.getValue();
					    if (val instanceof InstanceFieldRef) {
						  InstanceFieldRef instanceFieldRef = (InstanceFieldRef) valuebox.getValue();
						  SootFieldRef fieldRef = instanceFieldRef.getFieldRef();
						  MethodRefPair pair = new MethodRefPair();
						  pair.method = tmpMethod;
						  pair.ref = fieldRef;
						  boolean contains = false;
						  Iterator<MethodRefPair> ri = defUnits.iterator();
						  while (ri.hasNext()) {
							  MethodRefPair rpair = ri.next();
							  if (rpair.method.equals(tmpMethod) && rpair.ref.equals(fieldRef)) {
								  contains = true;
								  break;
							  }
						  }
						  if (!contains) { 
							  defUnits.add(pair);
						  }
					    } else if (val instanceof StaticFieldRef){
						  StaticFieldRef staticFieldRef = (StaticFieldRef) valuebox.getValue();
						  SootFieldRef fieldRef = staticFieldRef.getFieldRef();
						  MethodRefPair pair = new MethodRefPair();
						  pair.method = tmpMethod;
						  pair.ref = fieldRef;
						  boolean contains = false;
						  Iterator<MethodRefPair> ri = defUnits.iterator();
						  while (ri.hasNext()) {
							  MethodRefPair rpair = ri.next();
							  if (rpair.method.equals(tmpMethod) && rpair.ref.equals(fieldRef)) {
								  contains = true;
								  break;
							  }
						  }
						  if (!contains) { 
							  defUnits.add(pair);
						  }
						  // This append sits outside the contains check, so a static write enters
						  // the shared list once per occurrence and again each time the same
						  // method is analysed.
						  staticMethodDefPairs.add(pair);
					    }
			        }
					
				} else if (u instanceof InvokeStmt) {
					InvokeStmt invokeStmt = (InvokeStmt)u;
					SootMethod invokeMtd = invokeStmt.getInvokeExpr().getMethod();
					boolean contains = false;
					// A callee counts as seen when its class name and subsignature match a polled
					// method. Callees in classes prefixed java or android are not followed.
					for (SootMethod vis : visited) {
						String visCls = vis.getDeclaringClass().getName();
						String visSig = vis.getSubSignature();
						if (invokeMtd.getDeclaringClass().getName().equals(visCls) && invokeMtd.getSubSignature().equals(visSig)) {
							contains = true;
						}
					}
					if (!contains && !invokeMtd.getDeclaringClass().getName().startsWith("java") && !invokeMtd.getDeclaringClass().getName().startsWith("android")) {
						mtdQueue.add(invokeMtd);
					}
				}
			}
		}
		return defUnits;
	}
	
	/**
	 * One field access: the method where it occurs and the field it refers to.
	 */
	static class MethodRefPair {
		public SootMethod method;
		public SootFieldRef ref;
	}


}
