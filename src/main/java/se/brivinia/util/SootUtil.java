package se.brivinia.util;

import java.util.ArrayList;
import java.util.List;

import soot.Scene;
import soot.SootClass;
import soot.SootMethod;
import soot.util.Chain;

public class SootUtil {
	/**
	 * True when a class in the superclass chain has exactly the given name.
	 */
	public static boolean checkParentClass(SootClass cls, String clsIndex) {
		List<SootClass> classes = getParentClasses(cls);
		for (SootClass c : classes) {
			if (c.getName().equals(clsIndex))
				return true;
		}
		return false;
	}
	
	// Collects superclasses up to, but not including, the first android.* class
	public static List<SootClass> getParentClasses(SootClass cls) {
		List<SootClass> classes = new ArrayList<SootClass>();
		SootClass tmpCls = cls;
		if (cls.getName().startsWith("android"))
			return classes;
		while (tmpCls.hasSuperclass()) {
			tmpCls = tmpCls.getSuperclass();
			if (tmpCls.getName().startsWith("android"))
				break;
			classes.add(tmpCls);
		}
		return classes;
	}
	
	/**
	 * Returns a list of classes that are children of the given class
	 */
	public static List<SootClass> getChildClasses(SootClass cls) {
		List<SootClass> classes = new ArrayList<SootClass>();
		// Because the parent walk stops at android.*, a framework class passed here matches no
		// children.
		Chain<SootClass> appClasses = Scene.v().getApplicationClasses();
		for (SootClass appClass : appClasses) {
			if (SootUtil.checkParentClass(appClass, cls.getName()))
				classes.add(appClass);
		}
		
		return classes;
	}
	
	/**
	 * Get the overridden versions of the method in different child classes
	 */
	public static List<SootMethod> getChildMethods(SootClass cls, SootMethod method) {
		List<SootMethod> childMethodList = new ArrayList<SootMethod>();
		List<SootClass> childClasses = getChildClasses(cls);
		for (SootClass childClass : childClasses) {
			for (SootMethod childMethod : childClass.getMethods()) {
				if (childMethod.getSubSignature().equals(method.getSubSignature()))
					childMethodList.add(childMethod);
			}
		}
		
		return childMethodList;
	}

}
