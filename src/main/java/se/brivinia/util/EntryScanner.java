/*
 * Finds every regular file under a directory, then resolves the .class files among them as Soot
 * classes and gathers their concrete methods. buildEntryPoints takes the output of searchFiles and
 * maps each path to a dotted class name relative to a root.
 */
package se.brivinia.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import soot.Scene;
import soot.SootClass;
import soot.SootMethod;

public class EntryScanner {
	public static List<File> searchFiles(String listpath) {
		List<File> retlist =  new ArrayList<File>();
		File filelist = new File(listpath);
		Stack<File> stk = new Stack<File>();
		stk.add(filelist);
		File topFile;
		// Iterative depth-first walk; only files inside directories are added, so a plain-file
		// listpath yields an empty list.
		while (!stk.isEmpty()) {
			topFile = stk.pop();
			if (topFile.isDirectory()) {
				File[] sublist = topFile.listFiles();
				// unreadable directories yield null
				if (sublist == null)
					continue;
				for (File f : sublist) {
					if (f.isDirectory()) {
						stk.push(f);
					}
					else {
						retlist.add(f);
					}
				}
			}
		}
		return retlist;
	}
	
	public static List<SootMethod> buildEntryPoints(List<File> filelist, String rootPath) {
		List<SootMethod> entryPoints = new ArrayList<SootMethod>();
		for (File f: filelist) {
			if (!f.getName().endsWith(".class"))
				continue;
			// rootPath is applied as a regular expression and separators must be '/'; e.g. root
			// '/out/' and '/out/com/a/B.class' give 'com.a.B'.
			String classname = f.getPath().replaceAll(rootPath, "")
					.replaceAll("\\.class$", "").replaceAll("/", ".");
			if (!(classname.startsWith("com")
					|| classname.startsWith("org")
					|| classname.startsWith("android")
					|| classname.startsWith("io")
					|| classname.startsWith("uk"))) {
				continue;
			}
			SootClass sootclass = Scene.v().getSootClass(classname);
			List<SootMethod> methodlist = sootclass.getMethods();
			for (SootMethod m : methodlist) {
				// Abstract and native methods have no body; contains() keeps each method once.
				if (!(m.isAbstract() || m.isNative())
						&& !entryPoints.contains(m)) {
					entryPoints.add(m);
					if (m.getName().equals("execJavaScriptFromString")) {
						System.out.println("add:" + m.getSignature());
					}
				}
			}
		}
		return entryPoints;
	}
}
