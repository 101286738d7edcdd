/*
 * Wraps one method as a graph node, holding the Soot method, its class and signature strings and
 * its unit chain. Identity rests on the Soot method's signature when a method is set and on the
 * signature string otherwise, which is what lets CCFG use nodes as map keys.
 */
package se.brivinia.analyzer.entity;

import soot.PatchingChain;
import soot.SootMethod;
import soot.Unit;

public class CCFGNode {
	
	private SootMethod callbackMtd;
	private String mtdCls;
	private String mtdSig;
	private PatchingChain<Unit> methodBody;
	public int hashCode() {
		// When callbackMtd is null, mtdSig must be non-null or this throws.
		if (callbackMtd != null)
			return callbackMtd.hashCode();
		else
			return mtdSig.hashCode();
	}
	
	public CCFGNode() {}
	
	public void setCallbackMtd(SootMethod callbackMtd) {
		this.callbackMtd = callbackMtd;
	}
	
	public SootMethod getCallbackMtd() {
		return this.callbackMtd;
	}
	
	public CCFGNode(SootMethod callbackMtd, String mtdCls, String mtdSig, PatchingChain<Unit> methodBody) {
		this.callbackMtd= callbackMtd;
		this.mtdCls = mtdCls;
		this.mtdSig = mtdSig;
		this.methodBody = methodBody;
	}
	
	public void setMtdCls(String mtdCls) {
		this.mtdCls = mtdCls;
	}
	
	public String getMtdCls() {
		return this.mtdCls;
	}
	
	public void setMtdSig(String mtdSig) {
		this.mtdSig = mtdSig;
	}
	
	public void setMethodBody(PatchingChain<Unit> methodBody) {
		this.methodBody = methodBody;
	}
	
	public PatchingChain<Unit> getMethodBody() {
		return methodBody;
	}
	
	public String getMtdSig() {
		return this.mtdSig;
	}
	
	public boolean equals(Object obj) {
		if (obj instanceof CCFGNode) {
			CCFGNode nodeObj = (CCFGNode)obj;
			SootMethod mtd1 = nodeObj.getCallbackMtd();
			SootMethod mtd2 = this.getCallbackMtd();
			// A node with a method never equals one without; two method-less nodes are equal only
			// when their mtdSig strings match, and this side's mtdSig must then be non-null.
			if (mtd1 == null || mtd2 == null)
				return mtd1 == mtd2 && nodeObj.getMtdSig().equals(this.getMtdSig());
			// Compares Soot signatures rather than object identity, so two SootMethod objects with
			// the same signature count as one node.
			if (mtd1.getSignature().equals(mtd2.getSignature()))
				return true;
		}
		return false;
	}
}
