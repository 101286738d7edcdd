/*
 * Directed edge between two PICallbackNode values, tagged with a start and an end API level.
 * Equality and hashing use only the two endpoints, so edges that differ only in their API levels
 * count as the same edge in hash sets such as the one in PIGraph.
 */
package se.brivinia.analyzer.entity;

public class PICallbackEdge {
	
	private PICallbackNode startNode;
	private PICallbackNode endNode;
	private int startAPIlevel;
	private int endAPILevel;
	
	public void setStartAPIlevel(int startAPIlevel) {
		this.startAPIlevel = startAPIlevel;
	}
	
	public void setEndAPILevel(int endAPILevel) {
		this.endAPILevel = endAPILevel;
	}
	
	public int getEndAPILevel() {
		return this.endAPILevel;
	}
	
	public int getStartAPIlevel() {
		return this.startAPIlevel;
	}
	
	public void setStartNode(PICallbackNode startNode) {
		this.startNode = startNode;
	}
	
	public void setEndNode(PICallbackNode endNode) {
		this.endNode = endNode;
	}
	
	public PICallbackNode getEndNode() {
		return this.endNode;
	}
	
	public PICallbackNode getStartNode() {
		return this.startNode;
	}
	
	public int hashCode() {
		// Both endpoints must be set before hashing; the 31 multiplier keeps the order of the
		// endpoints in the result, so reversed edges usually hash apart.
		return startNode.hashCode() * 31 + endNode.hashCode();
	}
	
	public boolean equals(Object obj) {
		if (obj instanceof PICallbackEdge) {
			PICallbackEdge temp = (PICallbackEdge)obj;
			if (temp.getStartNode().equals(this.startNode) && temp.getEndNode().equals(this.endNode))
				return true;
			else
				return false;
		}
		else 
			return false;
	}
}
