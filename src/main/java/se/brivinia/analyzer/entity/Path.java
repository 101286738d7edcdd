/*
 * Holds one path as a sequence of Soot methods plus the API level range it applies to; fields are
 * public and set directly.
 */
package se.brivinia.analyzer.entity;

import java.util.ArrayList;

import soot.SootMethod;

public class Path {
    public ArrayList<SootMethod> nodes;
    public int startApiLevel;
    public int endApiLevel;

    public Path(ArrayList<SootMethod> nodes, int startApiLevel, int endApiLevel) {
        this.nodes = nodes;
        this.startApiLevel = startApiLevel;
        this.endApiLevel = endApiLevel;
    }

    public Path() { }
}
