/*
 * Holds a graph of CCFGNode vertices as an ordered node list, an ordered edge list and a map from
 * each start node to the end nodes its edges reach. Nodes and edges are added separately, and
 * adding an edge never puts its endpoints in the node list.
 */
package se.brivinia.analyzer.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CCFG {
	
	/**
	 * Keyed by CCFGNode equality, so nodes with the same method signature share one successor
	 * list; adding the same edge twice appends the end node twice.
	 */
	private HashMap<CCFGNode, List<CCFGNode>> adj = new HashMap<CCFGNode, List<CCFGNode>>();
	private List<CCFGNode> nodes = new ArrayList<CCFGNode>();
	private List<CCFGEdge> edges = new ArrayList<CCFGEdge>();
	
	public void addNode(CCFGNode node) {
		nodes.add(node);
	}
	
	public List<CCFGNode> getNodes() {
		return nodes;
	}
	
	public List<CCFGEdge> getEdges() {
		return edges;
	}
	
	public void addEdge(CCFGEdge edge) {
		edges.add(edge);
		CCFGNode startNode = edge.getStartNode();
		CCFGNode endNode = edge.getEndNode();
		if (!adj.keySet().contains(startNode)) {
			List<CCFGNode> pathNodes = new ArrayList<CCFGNode>();
			pathNodes.add(endNode);
			adj.put(startNode, pathNodes);
		}
		else {
			List<CCFGNode> pathList = adj.get(startNode);
			pathList.add(endNode);
			adj.put(startNode, pathList);
		}
	}
}
