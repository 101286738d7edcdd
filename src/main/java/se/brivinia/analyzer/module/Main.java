/*
 * Drives an Android app analysis built on Soot: main loads the APK through ApkLoader, reads
 * callback-order graphs from a classpath CSV, and then, for each graph, searches the app classes
 * for a method that overrides a framework method named in the graph. For each such call site it
 * expands the graph into paths and turns each path into a linear chain of CCFG nodes and edges. It
 * then attaches callback methods listed in further CSVs to the edges' callback sets and runs
 * def-use and key-API checks, whose reports are printed at the end. The static lists keyMethods,
 * callbackList and executionOrderPairs are only ever appended to, and the CSV readers must fill
 * the last two before insertToEdgeSet runs.
 */
package se.brivinia.analyzer.module;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;

import se.brivinia.analyzer.entity.CCFG;
import se.brivinia.analyzer.entity.CCFGEdge;
import se.brivinia.analyzer.entity.CCFGNode;
import se.brivinia.analyzer.entity.PICallbackEdge;
import se.brivinia.analyzer.entity.PICallbackNode;
import se.brivinia.analyzer.entity.PIGraph;
import se.brivinia.analyzer.loader.ApkLoader;
import se.brivinia.util.Pair;
import se.brivinia.util.SootUtil;

import soot.Body;
import soot.PatchingChain;
import soot.RefType;
import soot.Scene;
import soot.SootClass;
import soot.SootMethod;
import soot.Type;
import soot.Unit;
import soot.jimple.Stmt;
import soot.util.Chain;

public class Main {
	/**
	 * Gets every call site that generateCCFG finds; as a public static list it accumulates across
	 * all graphs in one run.
	 */
	public static List<SootMethod> keyMethods = new ArrayList<SootMethod>();
	/**
	 * Initializes the Soot project before reading pigraph.csv from the classpath. Consecutive rows
	 * that share a value in column "no" form one PIGraph, so rows must be grouped: a change of
	 * "no" closes the current graph. On an IOException an empty list is returned.
	 */
	public static List<PIGraph> loadPIGraph(String apkPath, String sourceFile, String androidJar){
		try {
			   ApkLoader.initializeProjectFile(apkPath,androidJar);
			   
			   Reader in = new InputStreamReader(getCsvFileStream("pigraph.csv"));
			   Iterable<CSVRecord> records = CSVFormat.EXCEL.withHeader().parse(in);
			   // Starts blank so the first row opens a graph without saving the placeholder graph;
			   // rows numbered 1,1,2 give two graphs, with two edges and one edge.
			   String no = "";
			   ArrayList<PIGraph> piGraphs = new ArrayList<PIGraph>();
			   PIGraph tempPiGraph = new PIGraph();
			   for(CSVRecord record : records){
				   
				   // Same "no" as the previous row, so the edge goes into the graph already open.
				   if(no.equals(record.get("no"))){
				   }
				   else{
					   if(!no.equals("")){
						   piGraphs.add(tempPiGraph);
					   }
					   no = record.get("no");
					   tempPiGraph = new PIGraph();
				   }
				   
				   String startclass = record.get("startclass");
				   String startmethod = record.get("startmethod");
				   String endclass = record.get("endclass");
				   String endmethod = record.get("endmethod");
				   String startAPILevel = record.get("startapi");
				   String endAPILevel = record.get("endapi");
				   
				   PICallbackNode startnode = new PICallbackNode();
				   PICallbackNode endnode = new PICallbackNode();
				   PICallbackEdge edge = new PICallbackEdge();
				   
				   startnode.setCls(startclass);
				   startnode.setMtd(startmethod);
				   endnode.setCls(endclass);
				   endnode.setMtd(endmethod);
				   edge.setStartNode(startnode);
				   edge.setEndNode(endnode);
				   // A non-numeric API level throws NumberFormatException, which leaves this
				   // method because only IOException is caught.
				   edge.setStartAPIlevel(Integer.parseInt(startAPILevel));
				   edge.setEndAPILevel(Integer.parseInt(endAPILevel));
				   tempPiGraph.addEdge(edge);
			   }
			   // The last group is never closed by a change of "no", so it is added here; an empty
			   // CSV yields a list holding one empty graph.
			   piGraphs.add(tempPiGraph);
			   in.close();
			   return piGraphs;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new ArrayList<PIGraph>();
	}

	
	public static  List<List<PICallbackNode>> generatePIPath(PIGraph piGraph){
		// Each inner list returned by PIGraphTraverse is one path of callback nodes, starting from
		// the graph's start node.
		return PIGraphTraverse.getExecPath(piGraph.getStartNode(), piGraph);
	}
	
	/**
	 * Makes two passes over the paths: the first builds ccfgNodeList, a de-duplicated union of
	 * nodes from all paths that defUseCheck uses for definitions, and the second builds one CCFG
	 * per path. Path methods are looked up by sub-signature among the methods of mtd's declaring
	 * class, and a found node gets mtd's body units.
	 */
	public static List<CCFG> generateCCFGsFromPIPath(List<List<PICallbackNode>> piPaths, SootMethod mtd) {
		List<CCFG> ccfgList = new ArrayList<>();
		SootClass cls = mtd.getDeclaringClass();
		Body body = mtd.getActiveBody();
		PatchingChain<Unit> units = body.getUnits();
		List<CCFGNode> ccfgNodeList = new ArrayList<>(); // used for preparing CCFGNode without callback node
		for (List<PICallbackNode> piPath : piPaths) {
			for (PICallbackNode pathNode : piPath) {
				String methodName = pathNode.getMtd();
				// Nodes whose method is "*" or "$" produce no CCFG node.
				if (methodName.equals("*") || methodName.equals("$")) {
					continue;
				}
				SootMethod pathmtd = null;
				CCFGNode ccfgNode = new CCFGNode();
				List<SootMethod> clsMtdList = cls.getMethods();
				for (SootMethod clsMtd : clsMtdList) {
					// The match is by sub-signature only, and the first method in getMethods order
					// wins.
					if (clsMtd.getSubSignature().equals(methodName)) {
						pathmtd = clsMtd;
						break;
					}
				}
				if (pathmtd != null) {
					ccfgNode.setCallbackMtd(pathmtd);
					ccfgNode.setMtdSig(pathmtd.getSubSignature());
					ccfgNode.setMethodBody(units);
				} else {
					ccfgNode.setCallbackMtd(null);
					ccfgNode.setMtdSig(methodName);
					ccfgNode.setMethodBody(null);
				}
				// For a found method the stored signature equals its sub-signature, so both
				// branches below compare the same kind of string.
				boolean contains = false;
				for (CCFGNode pNode : ccfgNodeList) {
					SootMethod pMtd = pNode.getCallbackMtd();
					String mtdSig = pNode.getMtdSig();
					if (pMtd == null) {
						if (mtdSig.equals(ccfgNode.getMtdSig())) {
							contains = true;
						}
					} else {
						if (pMtd.getSubSignature().equals(ccfgNode.getMtdSig())) {
							contains = true;
						}
					}
				}
				if (!contains) {
					ccfgNodeList.add(ccfgNode);
				}				
			}
		}
		for (List<PICallbackNode> piPath : piPaths) {
			CCFG ccfg = new CCFG();
			List<CCFGNode> pathNodes = new ArrayList<>();
			for (PICallbackNode pathNode : piPath) {
				CCFGNode ccfgNode = new CCFGNode();
				String methodName = pathNode.getMtd();
				if (methodName.equals("*") || methodName.equals("$")) {
					continue;
				}
				SootMethod pathmtd = null;
				List<SootMethod> clsMtdList = cls.getMethods();
				for (SootMethod clsMtd : clsMtdList) {
					if (clsMtd.getSubSignature().equals(methodName)) {
						pathmtd = clsMtd;
						break;
					}
				}
				if (pathmtd != null) {
					ccfgNode.setCallbackMtd(pathmtd);
					ccfgNode.setMtdSig(pathmtd.getSubSignature());
					ccfgNode.setMethodBody(units);
				} else {
					ccfgNode.setCallbackMtd(null);
					ccfgNode.setMtdSig(methodName);
					ccfgNode.setMethodBody(null);
				}
				boolean contains = false;
				// A node is dropped from this path only when an earlier node has a non-null class
				// and signature and both are equal to this node's.
				for (CCFGNode pNode : pathNodes) {
					String pMtdCls = pNode.getMtdCls();
					String mtdSig = pNode.getMtdSig();
					if (pMtdCls != null && mtdSig != null) {
						if (pMtdCls.equals(ccfgNode.getMtdCls()) && mtdSig.equals(ccfgNode.getMtdSig())) {
							contains = true;
						}
					}
				}
				if (!contains) {
					pathNodes.add(ccfgNode);
				}
			}
			// Builds the chain: nodes A,B,C give edges (null,A),(A,B),(B,C),(C,null), four edges
			// for three nodes. An empty path yields a CCFG with no nodes and no edges, which
			// keyAPICheck treats as a special case.
			if (pathNodes.size() > 0) {
				ccfg.addEdge(new CCFGEdge(null, pathNodes.get(0)));
				for (int i = 0; i < pathNodes.size(); i++) {
					ccfg.addNode(pathNodes.get(i));
				}
				for (int i = 0; i < pathNodes.size()-1; i++) {
					ccfg.addEdge(new CCFGEdge(pathNodes.get(i), pathNodes.get(i+1)));
				}
				ccfg.addEdge(new CCFGEdge(pathNodes.get(pathNodes.size()-1), null));
			}
			// Both readers run before insertToEdgeSet because it reads callbackList and
			// insertCallbackNodeToSet reads executionOrderPairs.
			readCallbackAPIList("callback_api.csv");
			readExecutionOrder("exec_order.csv");
			insertToEdgeSet(ccfg, cls);
			defUseCheck(ccfg, ccfgNodeList);
			ccfgList.add(ccfg);
		}
		// Runs once over all CCFGs built for this call site, after every per-path def-use check.
		keyAPICheck(ccfgList);
		return ccfgList;
	}
	
	/**
	 * Walks the edges from last to first. For each edge it takes the start nodes of that edge and
	 * all earlier edges as the path prefix, gathers definitions from their methods and uses from
	 * their child methods. Each callback in the edge's set then adds its own uses, and everything
	 * goes to detectDUViolated with the definitions from all nodes in ccfgNodeList.
	 */
	public static void defUseCheck(CCFG ccfg, List<CCFGNode> ccfgNodeList) {
		List<DefUseCheck.MethodRefPair> ccfgDefList = new ArrayList<>();
		for (CCFGNode ccfgNode : ccfgNodeList) {
			SootMethod ccfgSootMtd = ccfgNode.getCallbackMtd();
			List<DefUseCheck.MethodRefPair> tmpDefList = DefUseCheck.checkDefStmt(ccfgSootMtd);
			ccfgDefList.addAll(tmpDefList);
		}
		List<CCFGEdge> edges = ccfg.getEdges();
		for (int i = edges.size()-1; i >= 0; i--) {
			Set<CCFGNode> callbackSet = edges.get(i).getCallbackSet();
			List<CCFGNode> piNodeList = new ArrayList<>();
			// With edges (null,A),(A,B),(B,null), i=2 gives the prefix [B,A] (nearest first) and
			// i=0 gives an empty prefix.
			for (int j = i; j >= 0; j--) {
				if (edges.get(j).getStartNode() != null) { // add all CCFGNodes for the path
					piNodeList.add(edges.get(j).getStartNode());
				}
			}
			List<DefUseCheck.MethodRefPair> defList = new ArrayList<>();
			List<DefUseCheck.MethodRefPair> useList = new ArrayList<>();
			for (CCFGNode piNode : piNodeList) {
				if (piNode.getCallbackMtd() != null) {
					SootMethod callbackMtd = piNode.getCallbackMtd();
					List<DefUseCheck.MethodRefPair> tmpDefList = DefUseCheck.checkDefStmt(callbackMtd);
					defList.addAll(tmpDefList);
					List<SootMethod> childMethods = SootUtil.getChildMethods(callbackMtd.getDeclaringClass(), callbackMtd);
					for (SootMethod childMethod : childMethods) {
						List<DefUseCheck.MethodRefPair> tmpUseList = DefUseCheck.checkUseStmt(childMethod);
						useList.addAll(tmpUseList);
					}
				}
			}
			for (CCFGNode callbackNode : callbackSet) {
				SootMethod callbackMtd = callbackNode.getCallbackMtd();
				List<DefUseCheck.MethodRefPair> anotherUseList = DefUseCheck.checkUseStmt(callbackMtd);
				List<DefUseCheck.MethodRefPair> wholeUseList = new ArrayList<>();
				List<SootMethod> childMethods = SootUtil.getChildMethods(callbackMtd.getDeclaringClass(), callbackMtd);
				for (SootMethod childMethod : childMethods) {
					List<DefUseCheck.MethodRefPair> tmpUseList = DefUseCheck.checkUseStmt(childMethod);
					// Child-method uses go into useList itself, so they carry into later callbacks
					// of the same edge, while anotherUseList holds only this callback's own uses.
					useList.addAll(tmpUseList);
				}
				wholeUseList.addAll(useList);
				wholeUseList.addAll(anotherUseList);
				DefUseCheck.detectDUViolated(piNodeList, defList, wholeUseList, ccfgDefList);
			}
		}
	}
	
	/**
	 * Nodes of the first CCFG are the baseline. A node of a later CCFG is checked only if its
	 * signature is not in the baseline. At the first empty later CCFG, the baseline nodes
	 * themselves are checked and the loop stops. For CCFGs with nodes [A,B], [A,C] and [], C is
	 * checked, then A and B, and nothing after.
	 */
	public static void keyAPICheck (List<CCFG> ccfgList) {
		List<CCFGNode> firstNodes = new ArrayList<>();
		if (ccfgList.size() > 0) {
			firstNodes.addAll(ccfgList.get(0).getNodes());
			for (int i = 1; i < ccfgList.size(); i++) {
				CCFG ccfg = ccfgList.get(i);
				List<CCFGNode> subnodes = ccfg.getNodes();
				if (subnodes.size() == 0) { // if the path is empty, then check the CCFGNodes on the first path
					for (CCFGNode node : firstNodes) {
						if (node.getCallbackMtd() != null) {
							Set<Stmt> stmtList = KeyAPICheck.checkMethod(node.getCallbackMtd());
							if (stmtList.size() > 0) {
								KeyAPICheck.KeyAPIBugReport bugReport = new KeyAPICheck.KeyAPIBugReport(node.getCallbackMtd(), stmtList);
								KeyAPICheck.bugReports.add(bugReport);
							}
						}
					}
					break;
				}
				for (CCFGNode node : subnodes) {
					boolean contains = false;
					for (CCFGNode firstNode : firstNodes) {
						// Nodes are compared by stored signature only, not by class.
						if (firstNode.getMtdSig().equals(node.getMtdSig())) {
							contains = true;
						}
					}
					if (!contains) { // only check new callback node
						if (node.getCallbackMtd() != null) {
							Set<Stmt> stmtList = KeyAPICheck.checkMethod(node.getCallbackMtd());
							if (stmtList.size() > 0) {
								KeyAPICheck.KeyAPIBugReport bugReport = new KeyAPICheck.KeyAPIBugReport(node.getCallbackMtd(), stmtList);
								KeyAPICheck.bugReports.add(bugReport);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Appends one (declaring_class, mtd_sig) pair per row to callbackList; any exception is
	 * printed, and rows read before it are kept.
	 */
	public static void readCallbackAPIList(String csvPath) {
		try {
			Reader in = new InputStreamReader(getCsvFileStream(csvPath));
			Iterable<CSVRecord> records = CSVFormat.EXCEL.withHeader().parse(in);
			for (CSVRecord record : records) {
				String declaringClass = record.get("declaring_class");
				String methodSig = record.get("mtd_sig");
				callbackList.add(new Pair<>(declaringClass, methodSig));
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * insertToEdgeSet compares the key followed by the value of each pair with a signature string
	 * it rebuilds from a Soot method.
	 */
	private static List<Pair<String, String>> callbackList = new ArrayList<>();
	
	/**
	 * One row of exec_order.csv. insertCallbackNodeToSet matches its classes by substring of a
	 * short class name and its methods by exact method name.
	 */
	private static class ExecutionOrder {
		public String startCls;
		public String startMtd;
		public String endCls;
		public String endMtd;
		
		public ExecutionOrder(String startCls, String startMtd, String endCls, String endMtd) {
			this.startCls = startCls;
			this.startMtd = startMtd;
			this.endCls = endCls;
			this.endMtd = endMtd;
		}
	}
	private static List<ExecutionOrder> executionOrderPairs = new ArrayList<>();
	
	public static void readExecutionOrder(String csvPath) {
		try {
			Reader in = new InputStreamReader(getCsvFileStream(csvPath));
			Iterable<CSVRecord> records = CSVFormat.EXCEL.withHeader().parse(in);
			for (CSVRecord record : records) {
				String startCls = record.get("start_cls");
				String startMtd = record.get("start_mtd");
				String endCls = record.get("end_cls");
				String endMtd = record.get("end_mtd");
				executionOrderPairs.add(new ExecutionOrder(startCls, startMtd, endCls, endMtd));
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * For each method of cls, it builds a string from an ancestor's short name, the return type,
	 * the method name and the comma-joined short parameter type names, with spaces removed. It
	 * compares that string with each callback entry after the same normalization. A match adds the
	 * method once per matching ancestor and entry, and the collected list is passed on.
	 */
	public static void insertToEdgeSet(CCFG ccfg, SootClass cls) {
		List<SootMethod> callbackMtds = new ArrayList<>();
		for (SootMethod mtd : cls.getMethods()) {
			SootClass mtdDeclaringClass = mtd.getDeclaringClass();
			// Comparison starts at the superclass, so the declaring class itself is never matched
			// against the list.
			while (mtdDeclaringClass.hasSuperclass()) {
				mtdDeclaringClass = mtdDeclaringClass.getSuperclass();
				for (Pair<String, String> callbackPair : callbackList) {
					String callbackStr = callbackPair.getKey() + callbackPair.getValue();
					String clsSig = mtdDeclaringClass.getShortName();
					String mtdSig = "" + mtd.getReturnType() + mtd.getName()+"(";
					List<Type> types = mtd.getParameterTypes();
					String tmp = "";
					for (Type type : types) {
						if (type instanceof RefType) {
							RefType refType = (RefType) type;
							tmp += refType.getSootClass().getShortName()+","; 
						} else {
							tmp += type.toString()+",";
						}
					}
					// Drops the trailing comma; a method with no parameters keeps "()".
					if (!tmp.equals("")) tmp = tmp.substring(0, tmp.length()-1);
					mtdSig += (tmp+")");
					// For void onCreate(android.os.Bundle) in a subclass of Activity, this gives
					// "ActivityvoidonCreate(Bundle)". A row "Activity" plus "void onCreate(Bundle
					// savedInstanceState)" reduces to the same string below.
					String mtdStr = (clsSig + mtdSig).replace(" ", "");
					String[] paramList = processCallbackStr(callbackStr);
					callbackStr = callbackStr.split("\\(")[0]+"(";
					for (int i = 0; i < paramList.length; i++) {
						callbackStr += (paramList[i]+",");
					}
					// Removes the comma after the last type. For "void onPause()" the parameter
					// list is one empty string, so this again yields "()".
					callbackStr = callbackStr.substring(0, callbackStr.length()-1) + ")";
					callbackStr = callbackStr.replace(" ", "");
					if (callbackStr.equals(mtdStr)) {
						callbackMtds.add(mtd);
					}
				}
			}
		}
		insertCallbackNodeToSet(ccfg, callbackMtds);
	}

	/**
	 * Handles each callback method whose name is not already on the path. If it is an order pair's
	 * start and the path holds that pair's end, the matching end nodes go into the sets of the
	 * edges entering them. If it is a pair's end and the path holds the start, the callback goes
	 * into the sets of the edges leaving that start. When no pair applies, it goes into every
	 * edge's set.
	 */
	public static void insertCallbackNodeToSet (CCFG ccfg, List<SootMethod> callbackMtds) {
		List<CCFGNode> ccfgNodes = ccfg.getNodes();
		for (SootMethod mtd : callbackMtds) {
			boolean flag = false; // indicate whether such callback method is already included in the corresponding path 
			String mtdCls = mtd.getDeclaringClass().getShortName();
			String mtdName = mtd.getName();
			for (CCFGNode node : ccfgNodes) {
				if (node.getCallbackMtd() != null) {
					// Presence is decided by method name alone, so any method of the same name
					// counts.
					if (node.getCallbackMtd().getName().equals(mtdName)) {
						flag = true;
					}
				}
			}
			CCFGNode mtdNode = new CCFGNode();
			mtdNode.setCallbackMtd(mtd);
			mtdNode.setMethodBody(mtd.getActiveBody().getUnits());
			mtdNode.setMtdCls(mtd.getDeclaringClass().getName());
			mtdNode.setMtdSig(mtd.getSubSignature());
			if (!flag) { // if callback method not in CCFG node set
				boolean insertToAllSets = true; // indicates whether we should insert the callback method to all edge sets
				for (ExecutionOrder order : executionOrderPairs) { // traverse all execution order pairs
					String startCls = order.startCls;
					String startMtd = order.startMtd;
					String endCls = order.endCls;
					String endMtd = order.endMtd;
					// The CSV class needs only to be a substring of the short class name.
					if (mtdCls.contains(startCls) && mtdName.equals(startMtd)) { // callback method matches start class and method, then we insert end node into edge set
						for (CCFGNode node : ccfgNodes) {
							if (node.getCallbackMtd() != null) {
								if (node.getCallbackMtd().getDeclaringClass().getShortName().contains(endCls) && node.getCallbackMtd().getName().equals(endMtd)) {
									for (CCFGEdge edge : ccfg.getEdges()) {
										CCFGNode endNode = edge.getEndNode();
										if (endNode != null && endNode.getCallbackMtd() != null && endNode.getCallbackMtd().getDeclaringClass().getShortName().contains(endCls) && endNode.getCallbackMtd().getName().equals(endMtd)) {
											// The existing end node, not mtdNode, is what goes
											// into the set.
											edge.addNodeToCallbackSet(endNode);
											insertToAllSets = false;
										}
									}
								}
							} 
						}
					} else if (mtdCls.contains(endCls) && mtdName.equals(endMtd)) { // callback method matches end class and method, then insert intermediate callback node into edge set
						for (CCFGNode node : ccfgNodes) {
							SootMethod callbackMtd = node.getCallbackMtd();
							if (callbackMtd != null) {
								if (callbackMtd.getDeclaringClass().getShortName().contains(startCls) && callbackMtd.getName().equals(startMtd)) { // start node found
									for (CCFGEdge edge : ccfg.getEdges()) { // traverse all edges to find if node is contained or not
										CCFGNode startNode = edge.getStartNode(); 
										if (startNode != null && startNode.getCallbackMtd() != null) {
											if (startNode.getCallbackMtd().getDeclaringClass().getShortName().contains(startCls) && startNode.getCallbackMtd().getName().equals(startMtd)) { // check if edge start node is the corresponding start node
												edge.addNodeToCallbackSet(mtdNode);
												insertToAllSets = false;
											}
										}
									}
								}
							}
						}
					}
				}
				if (insertToAllSets) {
					for (CCFGEdge edge : ccfg.getEdges()) {
						// A fresh node is built for each edge, so the edges do not share one node
						// object.
						edge.addNodeToCallbackSet(new CCFGNode(mtd, mtdCls, mtdName, mtd.getActiveBody().getUnits()));
					}
				}
			}
		}
	}
	
	/**
	 * Requires a "(" in the input; without one, index 1 is out of bounds. It takes the text after
	 * the first "(", drops its last character, splits on commas and keeps each piece up to its
	 * first space.
	 */
	public static String[] processCallbackStr (String callbackStr) {
		String preParamList = callbackStr.split("\\(")[1];
		preParamList = preParamList.substring(0, preParamList.length()-1);
		String[] paramList = preParamList.split(",");
		for (int i = 0; i < paramList.length; i++) {
			paramList[i] = paramList[i].split(" ")[0];
		}
		return paramList;
	}
	
	/**
	 * Skips application classes whose names start with "android" or "java". Each concrete graph
	 * node is resolved to a framework method, and the class is searched for an override of it. An
	 * exception is printed and the search moves to the next class. Results reach the output only
	 * through keyMethods and the checkers' bug reports.
	 */
	public static void generateCCFG(PIGraph piGraph){
		System.out.println("=== generate CCFG ===");
		Chain<SootClass> classes = Scene.v().getApplicationClasses();
		for (SootClass cls : classes) {
			try {
				String name = cls.getName();
				if (name.startsWith("android") || name.startsWith("java")) {
					continue;
				}
				
				Set<PICallbackNode> nodeSet = piGraph.getNodes();
				Iterator<PICallbackNode> iter = nodeSet.iterator();
				while(iter.hasNext()){
					PICallbackNode node = iter.next();
					String className = node.getCls();
					String methodName = node.getMtd();
					List<SootMethod> piGraphMethods = new ArrayList<SootMethod>();

					// "*" and "$" in either class or method do not name a real method, so they
					// cannot be resolved.
					if(className.equals("*") || methodName.equals("*") || className.equals("$") || methodName.equals("$")){
						continue;
					}
					
					SootMethod mtd = getFrameworkSootMethod(className, methodName);
					if(mtd == null) continue;
					piGraphMethods.add(mtd);
					
					// The list holds a single method, so this finds the first method of cls that
					// overrides it.
					SootMethod callSite = getCallsiteOfPiGraphMethods(piGraphMethods, cls);
					if (callSite != null) {
						keyMethods.add(callSite);
						List<List<PICallbackNode>> piPaths = generatePIPath(piGraph);
						generateCCFGsFromPIPath(piPaths, callSite);
					}
				}

			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	} 
	
	
	/**
	 * Returns the first method of appCls whose sub-signature equals a framework method's, provided
	 * appCls or one of its superclasses has the framework method's declaring class name. It
	 * returns null when nothing matches. A RuntimeException during one search is swallowed and the
	 * next framework method is tried.
	 */
	public static SootMethod getCallsiteOfPiGraphMethods(List<SootMethod> piGraphMethods, SootClass appCls){
		
		Iterator<SootMethod> iter = piGraphMethods.iterator();
		while(iter.hasNext()){
			SootMethod pimtd = iter.next();
				try{
					List<SootMethod> mtds = appCls.getMethods();
				
				for (SootMethod mtd : mtds) {
				
						String methodName = mtd.getSubSignature();
						SootClass declaringClass = appCls;
						if(methodName.equals(pimtd.getSubSignature())){
							if(declaringClass.getName().equals(pimtd.getDeclaringClass().getName())){
								return mtd;
							}
							else{
								while(declaringClass.hasSuperclass()){
									declaringClass = declaringClass.getSuperclass();
									if(declaringClass.getName().equals(pimtd.getDeclaringClass().getName())){
										return mtd;
									}
									else{
										continue;
									}
								}
							}
						}
						else{
							continue;
						}

				}
				}
				catch(RuntimeException e){
					
				}

		}
		return null; 
		
	}
	
	
	
	/**
	 * Matches by substring of the method's full toString, so the first method whose signature
	 * contains methodName wins; "onCreate" could pick a method named onCreateOptionsMenu if it
	 * comes first.
	 */
	public static SootMethod getFrameworkSootMethod(String className, String methodName){
		SootClass cls = Scene.v().getSootClass(className);
		List<SootMethod> mtds = cls.getMethods();
		for (SootMethod mtd : mtds) {
			if(mtd.toString().contains(methodName)){
				return mtd;
			}
		}
		return null;
	}
	
	public static InputStream getCsvFileStream (String fileName) throws IOException{
		// The CSV is loaded from the classpath; a missing resource returns null, which fails later
		// inside InputStreamReader.
		return Main.class.getClassLoader().getResourceAsStream(fileName);
	}
	
	
	/**
	 * Arguments are, in order, the Android jar, the APK and the manifest path. The
	 * ApiPreconditionCheck instance is not kept, and the APK is loaded inside loadPIGraph before
	 * the key API list is read.
	 */
	public static void main(String[] args){
		String androidJar = args[0];
		String apk = args[1];
		String androidManifestXMLPath = args[2];
		String sourceFile = Main.class.getProtectionDomain().getCodeSource().getLocation().getPath() + "/pigraph.csv";
		
		new ApiPreconditionCheck(androidManifestXMLPath);
		List<PIGraph> piGraphs = loadPIGraph(apk,sourceFile, androidJar);
		
		// read key API list
		KeyAPICheck.readKeyList();
		for(PIGraph piGraph: piGraphs){
			// generate CCFG
		   generateCCFG(piGraph);
		}
		System.out.println("finish generating CCFG");
		
		// Printing waits until every graph is processed, because the checks add their findings to
		// static report lists during generateCCFG.
		DefUseCheck.printBugReports();
		KeyAPICheck.printBugReports();
	}

	
	
}
