/*
 * Directed edge between two CCFGNode values that also carries a set of callback nodes tied to it;
 * the endpoints and the set can be replaced after construction.
 */
package se.brivinia.analyzer.entity;

import java.util.HashSet;
import java.util.Set;

public class CCFGEdge {
	
	private CCFGNode startNode;	//call graph node
	private CCFGNode endNode;
	private Set<CCFGNode> callbackSet;
	
	public CCFGEdge(CCFGNode startNode, CCFGNode endNode) {
		// Starts as an empty HashSet so addNodeToCallbackSet works without calling setCallbackSet
		// first.
		this.callbackSet = new HashSet<>();	
		this.startNode = startNode;
		this.endNode = endNode;
	}
	public void setCallbackSet(Set<CCFGNode> callbackSet) {
		// Stores the given set itself, so later additions through addNodeToCallbackSet land in the
		// caller's set.
		this.callbackSet = callbackSet;
	}
	
	public Set<CCFGNode> getCallbackSet() {
		return this.callbackSet;
	}
	
	public void addNodeToCallbackSet(CCFGNode callbackNode) {
		this.callbackSet.add(callbackNode);
	}
	
	public void setEndNode(CCFGNode endNode) {
		this.endNode = endNode;
	}
	
	public CCFGNode getEndNode() {
		return this.endNode;
	}
	
	public void setStartNode(CCFGNode startNode) {
		this.startNode = startNode;
	}
	
	public CCFGNode getStartNode() {
		return this.startNode;
	}
}
