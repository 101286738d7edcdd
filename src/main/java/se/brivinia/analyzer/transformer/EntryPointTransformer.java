/*
 * A whole-program Soot phase that turns every compiled class under the configured root into a Soot
 * class and marks it as library or application code. The non-abstract methods of application
 * classes become the scene's entry points. classTypeMap records which Android component kind each
 * application class extends, judged by the names in its superclass chain.
 */
package se.brivinia.analyzer.transformer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.brivinia.util.ConfigParam;
import se.brivinia.util.EntryScanner;
import se.brivinia.util.LibPackageNames;

import soot.Scene;
import soot.SceneTransformer;
import soot.SootClass;
import soot.SootMethod;

/**
 *  WJPP
 * 这个类的作用是设置入口类和方法，识别Activity、Service、BroadcastReceiver、ContentProvider的子类
 */
public class EntryPointTransformer extends SceneTransformer {
    //ClassTypeMap是文件所有的类和其父类的类型（Activity、Service、BroadcastReceiver、ContentProvider）的映射
	private static HashMap<SootClass, Integer> classTypeMap = new HashMap<>();
	
	@Override
	protected void internalTransform(String s, Map<String, String> map) {
		System.out.println("At wjpp phase: we set analysis entry points here");
		List<File> filelist = EntryScanner.searchFiles(ConfigParam.classFileRootPath);
		List<File> classlist = new ArrayList<>();
		
		// Get all classes of the app
		for (File file:filelist) {
			if (file.getName().endsWith(".class")) {
				classlist.add(file);
			}
		}
		
		ArrayList<SootMethod> entryPoints = new ArrayList<>();
		for (File file:classlist) {
			String path = file.getPath();
			// Turns a file path into a class name: with root out/, out/com/a/B.class becomes
			// com/a/B.class, then com.a.B.class, and then com.a.B once the suffix is cut.
			path = path.replaceAll(ConfigParam.classFileRootPath, "");
			path = path.replaceAll("/", ".");
			path = path.substring(0, path.length() - ".class".length());
			SootClass cls = Scene.v().getSootClass(path);
			
			 // library class, ignore
			if (LibPackageNames.isLibClass(cls.getName())) {
				// Library classes add no entry points and get no component type.
				cls.setLibraryClass();
				continue;
			}
			
			
			cls.setApplicationClass();
			
			// collect all non abstract methods
			List<SootMethod> methods = cls.getMethods();
			// Abstract methods have no body, so only concrete ones become entry points.
			for (SootMethod sm:methods) {
				if (!sm.isAbstract() && !entryPoints.contains(sm))
					entryPoints.add(sm);
			}
			
			// walk up all super classes
			SootClass superCls = cls;
			// An Activity match can be overwritten by a later service, receiver or provider match
			// higher up the chain. The service, receiver and provider checks end the walk on their
			// first match.
			while (superCls.hasSuperclass()) {
				superCls = superCls.getSuperclass();
				// An Activity match does not break, so the walk continues up the hierarchy.
				if (superCls.getName().contains(ConfigParam.ACT_CLS_NAME))
					classTypeMap.put(cls, ConfigParam.CLS_TYPE_ACT);
				
				if (superCls.getName().contains(ConfigParam.SER_CLS_NAME)) {
					classTypeMap.put(cls, ConfigParam.CLS_TYPE_SER);
					break;
				}
				
				if  (superCls.getName().contains(ConfigParam.REV_CLS_NAME)) {
					classTypeMap.put(cls, ConfigParam.CLS_TYPE_REV);
					break;
				}
				
				if (superCls.getName().contains(ConfigParam.PRO_CLS_NAME)) {
					classTypeMap.put(cls, ConfigParam.CLS_TYPE_PRO);
					break;
				}
			}
		}
		
		// Replaces the scene's entry points with the collected list, which Soot's call-graph
		// construction starts from.
		Scene.v().setEntryPoints(entryPoints);
	}

}
