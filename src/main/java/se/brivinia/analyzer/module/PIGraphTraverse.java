/*
 * Enumerates the routes through a PIGraph from a call-site node to terminal nodes whose class or
 * method is "$". identifyAPILevelRanges cuts levels 1 to 27 into minimal sub-ranges using the
 * level ranges on the graph's edges. getExecPath then walks the graph depth-first once for each
 * sub-range that holds the minimum or maximum SDK level from ApiPreconditionCheck, following only
 * edges valid in that range. The result list and the node stack are static fields shared by these
 * methods, so each call replaces the list the previous call returned.
 */
package se.brivinia.analyzer.module;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import se.brivinia.analyzer.entity.PICallbackEdge;
import se.brivinia.analyzer.entity.PICallbackNode;
import se.brivinia.analyzer.entity.PIGraph;

public class PIGraphTraverse {

    static List<List<PICallbackNode>> paths;
    /**
     * Nodes on the current walk, with the call site at the bottom; the whole stack is copied each
     * time a terminal is reached.
     */
    static Stack<PICallbackNode> stk=new Stack<PICallbackNode>();

    public static List<List<PICallbackNode>> getExecPath(PICallbackNode callsite,PIGraph piGraph){

        // A fresh list is made for each call, and paths from every traversed range gather in it,
        // so a route valid in two ranges is listed twice.
        paths=new ArrayList<List<PICallbackNode>>();
        Set<APILevelRange> ranges = identifyAPILevelRanges(piGraph);

        for(APILevelRange rng:ranges){
            // Each range's walk must start on an empty stack so that all its paths begin at the
            // call site.
            stk.clear();
            int startAPILevel=rng.startAPILevel;
            int endAPILevel=rng.endAPILevel;
            // A range is walked only if it holds the minimum or the maximum SDK level; with
            // minimum 15 and maximum 27, range [16,20] holds neither and is skipped.
            if((ApiPreconditionCheck.getMinSdkVersion()>=startAPILevel&&ApiPreconditionCheck.getMinSdkVersion()<=endAPILevel)||
                    (ApiPreconditionCheck.getMaxSdkVersion()>=startAPILevel&&ApiPreconditionCheck.getMaxSdkVersion()<=endAPILevel)){
                traversePIGraph(callsite,piGraph,startAPILevel,endAPILevel);
            }
        }
        return paths;


    }

    private static void traversePIGraph(PICallbackNode callSite,PIGraph piGraph,int startAPILevel,int endAPILevel){

        stk.push(callSite);
        // A "$" in the class or method marks a terminal: the stack, read from bottom to top,
        // becomes a path that starts at the call site and ends at this node.
        if(callSite.getCls().equals("$")||callSite.getMtd().equals("$")){
            List<PICallbackNode> path=new ArrayList<PICallbackNode>();
            Iterator<PICallbackNode> itr=stk.iterator();
            while(itr.hasNext()){
                PICallbackNode next=itr.next();
                path.add(next);
            }
            paths.add(path);
            // The pop on both branches leaves the stack ending at the caller's node when this call
            // returns.
            stk.pop();
        }else{
        	
            // Only neighbours over edges valid within [startAPILevel, endAPILevel] are followed,
            // and each is explored in full before the next, so paths come out in depth-first
            // order.
            List<PICallbackNode> adjNodes = piGraph.getAdjNodes(callSite,startAPILevel,endAPILevel);
            for(PICallbackNode adjNode:adjNodes){
                traversePIGraph(adjNode,piGraph,startAPILevel,endAPILevel);
            }
            stk.pop();
        }

    }
    public static Set<APILevelRange>  identifyAPILevelRanges(PIGraph piGraph){

        /**
         *对API Level进行划分
         */
        //按边集上的API Level区间切分1-27，最后只保留不包含其他区间的最小区间
        Set<APILevelRange> apiLevelRanges = new HashSet<APILevelRange>();
        apiLevelRanges.add(new APILevelRange(1,27));
        Set<APILevelRange> tmpRanges = new HashSet<APILevelRange>();
        Set<PICallbackEdge> edges = piGraph.getEdges();
        for(PICallbackEdge edge:edges){
            int startAPIlevel=edge.getStartAPIlevel();
            int endAPIlevel=edge.getEndAPILevel();
            APILevelRange tmprange=new APILevelRange(startAPIlevel,endAPIlevel);
            // Iterates over a copy, since the pieces are added to apiLevelRanges in the loop.
            for(APILevelRange apiLevelRange:new ArrayList<APILevelRange>(apiLevelRanges)){

                // Only existing ranges that fully contain the edge's range are split; an edge
                // range that lies inside no current range adds nothing.
                if(apiLevelRange.startAPILevel<=tmprange.startAPILevel&&apiLevelRange.endAPILevel>=tmprange.endAPILevel) {
                    List<Integer> numList = new ArrayList<Integer>();
                    numList.add(apiLevelRange.startAPILevel);
                    numList.add(apiLevelRange.endAPILevel);
                    numList.add(tmprange.startAPILevel);
                    numList.add(tmprange.endAPILevel);
                    // Sorting the four bounds gives the pieces: [1,27] split by edge [5,10] gives
                    // 1,5,10,27 and hence [1,5], [5,10] and [10,27], which share endpoints.
                    Collections.sort(numList);
                    for (int i = 0; i < numList.size() - 1; i++) {
                        APILevelRange rng=new APILevelRange(numList.get(i), numList.get(i + 1));
                        // Drops empty pieces made by equal bounds; for example, edge [1,10] inside
                        // [1,27] gives 1,1,10,27 and keeps only [1,10] and [10,27].
                        if (rng.startAPILevel < rng.endAPILevel) {
                            tmpRanges.add(rng);
                        }
                    }

                    Iterator<APILevelRange> iter=tmpRanges.iterator();
                    while(iter.hasNext()){
                        APILevelRange rng=iter.next();
                        // tmpRanges is never cleared between edges, so earlier pieces are
                        // re-added too.
                        apiLevelRanges.add(rng);
                    }
                }
            }

        }
        // tmpRanges is reused to hold the result, and a range is kept only if it contains no range
        // with different bounds. So [1,27] drops out once any piece exists, and with no edges
        // [1,27] alone is returned.
        tmpRanges.clear();
        Iterator<APILevelRange> iter1=apiLevelRanges.iterator();
        while(iter1.hasNext()){
            APILevelRange next1=iter1.next();
            boolean flag=true;
            Iterator<APILevelRange> iter2=apiLevelRanges.iterator();
            while(iter2.hasNext()){
                APILevelRange next2=iter2.next();
                if((next1.startAPILevel==next2.startAPILevel&&next1.endAPILevel==next2.endAPILevel)){
                    continue;
                }
                if(next1.startAPILevel<=next2.startAPILevel&&next1.endAPILevel>=next2.endAPILevel){
                    flag=false;
                }
            }
            if(flag){
                tmpRanges.add(next1);
            }
        }
        return tmpRanges;
    }

}
