/*
 * Stores a directed graph of callback nodes whose edges carry API level ranges, kept as a node
 * set, an edge set and a per-node list of outgoing edges. addEdge inserts missing endpoints and
 * records each distinct edge once, keeping the counters in step with the sets. getAdjNodes finds
 * successors valid for an API level range by scanning the edge set, while getStartNode and
 * getEndNode find the nodes marked "*" and "$".
 */
package se.brivinia.analyzer.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class PIGraph {
    private int nodeNum;
    private int edgeNum;
    private HashMap<PICallbackNode, List<PICallbackEdge>> adj;
    private Set<PICallbackNode> nodes;
    private Set<PICallbackEdge> edges;

    public PIGraph(Set<PICallbackNode> nodes, Set<PICallbackEdge> edges) {
        // Keeps the given sets themselves; each node gets an empty outgoing list, and the passed
        // edges live only in the edge set, so getAdjNodes sees them but adj(v) does not.
        this.nodes = nodes;
        this.nodeNum = nodes.size();
        this.edges = edges;
        this.edgeNum = edges.size();
        adj = new HashMap<PICallbackNode, List<PICallbackEdge>>();
        for (PICallbackNode tmpnode : this.nodes) {
            adj.put(tmpnode, new LinkedList<PICallbackEdge>());
        }

    }

    public List<PICallbackNode> getAdjNodes(PICallbackNode startNode, int startAPILevel, int endAPILevel) {
        List<PICallbackNode> nodes = new ArrayList<PICallbackNode>();
        Iterator<PICallbackEdge> itr = this.edges.iterator();
        while (itr.hasNext()) {
            PICallbackEdge edge = itr.next();
            // An edge qualifies when its level range covers the asked range: an edge spanning 21
            // to 28 matches a query of 23 to 26 but not one of 19 to 26.
            if (edge.getStartNode().equals(startNode) && edge.getStartAPIlevel() <= startAPILevel
                    && edge.getEndAPILevel() >= endAPILevel)
                nodes.add(edge.getEndNode());
        }
        return nodes;
    }

    public PIGraph() {
        this.nodes = new HashSet<PICallbackNode>();
        this.nodeNum = 0;
        this.edges = new HashSet<PICallbackEdge>();
        this.edgeNum = 0;
        adj = new HashMap<PICallbackNode, List<PICallbackEdge>>();
    }

    public void addNode(PICallbackNode node) {
        nodes.add(node);
        adj.put(node, new LinkedList<PICallbackEdge>());
        this.nodeNum++;
    }

    public void addEdge(PICallbackEdge edge) {
        PICallbackNode startnode = edge.getStartNode();
        PICallbackNode endnode = edge.getEndNode();

        if (!adj.containsKey(startnode))
            addNode(startnode);
        if (!adj.containsKey(endnode))
            addNode(endnode);

        // Set.add returns false for an edge equal to one already held (same endpoints, whatever
        // its levels), so the outgoing list and edgeNum change only for new edges.
        if (this.edges.add(edge)) {
            adj.get(startnode).add(edge);
            this.edgeNum++;
        }
    }

    public Set<PICallbackNode> getNodes() {
        return this.nodes;
    }

    public PICallbackNode getStartNode() {
        Set<PICallbackNode> callbackSet = adj.keySet();
        for (PICallbackNode node : callbackSet) {
            String cls = node.getCls();
            String mtd = node.getMtd();
            // The start node is the one whose class and method names are both "*"; null comes back
            // when there is none.
            if (cls.equals("*") && mtd.equals("*"))
                return node;
        }
        return null;
    }

    public PICallbackNode getEndNode() {
        Set<PICallbackNode> callbackSet = adj.keySet();
        for (PICallbackNode node : callbackSet) {
            String cls = node.getCls();
            String mtd = node.getMtd();
            if (cls.equals("$") && mtd.equals("$"))
                return node;
        }
        return null;
    }

    /**
     * Returns null for a node never added.
     */
    public Iterable<PICallbackEdge> adj(PICallbackNode v) { return adj.get(v); }

    public Set<PICallbackEdge> getEdges() {
        return this.edges;
    }

    public int getNodeNum() {
        return this.nodeNum;
    }

    public int getEdgeNum() {
        return this.edgeNum;
    }

    public void removeNode(PICallbackNode node) {
        // Drops the node and its outgoing list; nodeNum drops only when the node was present.
        if (this.nodes.remove(node)) {
            adj.remove(node);
            this.nodeNum--;
        }
    }

}
