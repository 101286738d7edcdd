/*
 * Loads a list of key API methods from the bundled keyapi.csv and finds calls to them starting
 * from a given method. readKeyList fills the static apiList, and it must run before checkMethod,
 * because with an empty list no call can match. checkMethod explores a few methods breadth first
 * from its argument and returns the matching call statements. printBugReports prints the stored
 * bugReports, keeping one report per method.
 */
package se.brivinia.analyzer.module;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

import soot.Body;
import soot.PatchingChain;
import soot.Scene;
import soot.SootClass;
import soot.SootMethod;
import soot.Unit;
import soot.jimple.AssignStmt;
import soot.jimple.InterfaceInvokeExpr;
import soot.jimple.InvokeExpr;
import soot.jimple.InvokeStmt;
import soot.jimple.SpecialInvokeExpr;
import soot.jimple.StaticInvokeExpr;
import soot.jimple.Stmt;
import soot.jimple.VirtualInvokeExpr;
import soot.util.Chain;

public class KeyAPICheck {
	/**
	 * One CSV row: a declaring class name and a method subsignature, compared with
	 * getSubSignature() of called methods.
	 */
	public static class KeyAPI {
		public String cls;
		public String mtdsig;
		KeyAPI(){
		}
	};
	
	/**
	 * A method together with the key API call statements found for it.
	 */
	public static class KeyAPIBugReport {
		SootMethod mtd;
		Set<Stmt> keyApiStmts;
		public KeyAPIBugReport(SootMethod mtd, Set<Stmt> keyApiStmts){
			this.mtd = mtd;
			this.keyApiStmts = keyApiStmts;
		}
	}
	
	public static void printBugReports() {

		// Keeps the first report for each method, comparing methods by their text. Later reports
		// for the same method are dropped, not merged.
		List<KeyAPIBugReport> newBugReports = new ArrayList<KeyAPIBugReport>();
		for (KeyAPIBugReport bugReport1 : bugReports) {
			boolean isAdded = true;
			for (KeyAPIBugReport bugReport2 : newBugReports) {
				if (bugReport1.mtd.toString().equals(bugReport2.mtd.toString())) {
					isAdded = false;
				}
			}
			if (isAdded) {
				newBugReports.add(bugReport1);
			}
		}

		for (KeyAPIBugReport bugReport : newBugReports) {
			// A separate warning block is printed for each statement, repeating the method
			// signature each time.
			for (Stmt stmt : bugReport.keyApiStmts) {
				System.out.println("===== generate a missing-key-api warning! =====");
				System.out.println("Issue method: \n" + bugReport.mtd.getSignature());
				System.out.println("Invoked key APIs:");
				System.out.println(stmt.toString());
				System.out.println();
			}
		}
	}
	
	private static final String FILE_HEADER[] = {
        "package_name","methodSig",
	};
	private static ArrayList<KeyAPI> apiList = new ArrayList<KeyAPI>();
	public static List<KeyAPIBugReport> bugReports = new ArrayList<KeyAPIBugReport>();
	
	public static void readKeyList() {
		Reader fileReader = null;
        CSVParser csvFileParser = null;
        
        CSVFormat csvFileFormat = CSVFormat.DEFAULT.withHeader(FILE_HEADER);
        
        try {
            // Any failure is printed, and apiList keeps whatever rows were already added.
            fileReader = new InputStreamReader(Main.getCsvFileStream("keyapi.csv"));
            csvFileParser = new CSVParser(fileReader, csvFileFormat);
            List<CSVRecord> csvRecords = csvFileParser.getRecords();
            // Starting at 1 drops the file's first row, which the explicitly given header does not
            // skip.
            for (int i = 1; i < csvRecords.size(); i++) {
                CSVRecord record = csvRecords.get(i);
                KeyAPI api = new KeyAPI();
                api.cls = record.get(0);
                api.mtdsig = record.get(1);
                apiList.add(api);
            }
        } 
        catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fileReader != null && csvFileParser != null){
                		fileReader.close();
                		csvFileParser.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
	}
	
	/**
	 * Matches mtd by declaring class name and subsignature. For classes not prefixed android it
	 * also tries the direct superclass, so an app class that inherits a listed method from its
	 * parent matches, but one that inherits it from a grandparent does not.
	 */
	private static boolean checkApiList(SootMethod mtd){
		for(KeyAPI api: apiList){
				String cls = mtd.getDeclaringClass().getName();
				String subSig = mtd.getSubSignature();
				if (cls.equals(api.cls) && 
						subSig.equals(api.mtdsig)) {
					return true;
				}else if (!cls.startsWith("android")) {
					if (mtd.getDeclaringClass().hasSuperclass()) {
						cls = mtd.getDeclaringClass().getSuperclass().getName();
						if (cls.equals(api.cls) && 
								subSig.equals(api.mtdsig)) {
							return true;
						}
					}
				}
		}
		return false;
	}

	public static Set<Stmt> checkMethod(SootMethod mtd){
		Set<Stmt> stmtList = new HashSet<Stmt>();
		try {
			Set<SootMethod> visited = new HashSet<SootMethod>();
			Queue<SootMethod> mtdQueue = new LinkedList<SootMethod>();
			mtdQueue.add(mtd);
			// only the first three queued methods are examined
			for (int i = 0; i < 3; i++) {
				if (mtdQueue.size() > 0) {
					SootMethod tmpMethod = mtdQueue.poll();
					visited.add(tmpMethod);
					SootClass tmpCls = tmpMethod.getDeclaringClass();
					if (!tmpCls.getName().startsWith("java")
							&& !tmpCls.getName().startsWith("android")) {
						// An abstract method has no body, so the same-subsignature methods of
						// application classes that implement its declaring class as an interface
						// are queued instead.
						if (tmpMethod.isAbstract()) {
							Chain<SootClass> clses = Scene.v().getApplicationClasses();
							for (SootClass cls: clses) {
								if (cls.implementsInterface(tmpMethod.getDeclaringClass().getName())) {
									for (SootMethod m: cls.getMethods()) {
										if (m.getSubSignature().equals(tmpMethod.getSubSignature())) {
											if (!visited.contains(m)) {
												mtdQueue.add(m);
											}
										}
									}
								}
							}
						} else {
							if (tmpMethod.hasActiveBody()) {
								Body methodbody = tmpMethod.getActiveBody();
								PatchingChain<Unit> units = methodbody.getUnits();
								// isVal becomes true once any statement in this method has text
								// containing "val$", and it stays true for the rest of the method.
								boolean isVal = false;
								for (Unit unit: units) {
									Stmt stmt = (Stmt) unit;
									if (stmt.toString().contains("val$")) {
										isVal = true;
									}
									if (stmt instanceof InvokeStmt) {
										InvokeStmt invokeStmt = (InvokeStmt)stmt;
										InvokeExpr invokeExpr = invokeStmt.getInvokeExpr();
										if (invokeExpr instanceof VirtualInvokeExpr 
												|| invokeExpr instanceof SpecialInvokeExpr) {
											if (checkApiList(invokeStmt.getInvokeExpr().getMethod())) {
												// The first match is always kept. Later plain-call
												// matches are kept only while isVal is still false.
												if (stmtList.size() > 0) {
													if (!isVal) {
														stmtList.add(invokeStmt);
													}
												} else {
													stmtList.add(invokeStmt);
												}
											} else {
												// Non-matching virtual or special calls are queued
												// for exploration, as are the static and interface
												// calls handled below.
												if (!visited.contains(invokeStmt.getInvokeExpr().getMethod())) {
														mtdQueue.add(invokeStmt.getInvokeExpr().getMethod());
												}
											}
										} else if (invokeStmt.getInvokeExpr() instanceof StaticInvokeExpr) {
											SootMethod submtd = invokeStmt.getInvokeExpr().getMethod();
											if (!visited.contains(submtd)) {
												mtdQueue.add(submtd);
											}
										} else if (invokeStmt.getInvokeExpr() instanceof InterfaceInvokeExpr) {
											SootMethod submtd = invokeStmt.getInvokeExpr().getMethod();
											if (!visited.contains(submtd)) {
												mtdQueue.add(submtd);
											}
										}
									} else if (stmt instanceof AssignStmt) {
										AssignStmt assignStmt = (AssignStmt) stmt;
										if (assignStmt.getRightOpBox().getValue() instanceof InvokeExpr) {
											InvokeExpr invokeExpr = (InvokeExpr) assignStmt.getRightOpBox().getValue();
											// In assignments only virtual calls are matched, and
											// non-matching ones are not queued. Static callees are
											// queued.
											if (invokeExpr instanceof VirtualInvokeExpr) {
												if (checkApiList(invokeExpr.getMethod())){
													stmtList.add(stmt);
												}
											} else if (invokeExpr instanceof StaticInvokeExpr) {
												SootMethod submtd = invokeExpr.getMethod();
												if (!visited.contains(submtd)) {
													mtdQueue.add(submtd);
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}catch (RuntimeException e) {
			// A runtime failure prints its trace, and the statements found so far are still
			// returned.
			e.printStackTrace();
		}
		return stmtList;
	}
}
