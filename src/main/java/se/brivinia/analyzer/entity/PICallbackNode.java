/*
 * Identifies a callback by its class name and method name strings, with value equality on both.
 */
package se.brivinia.analyzer.entity;

public class PICallbackNode {
	
	private String cls;
	private String mtd;
	
	public PICallbackNode() {
		
	}
	
	public void setCls(String cls) {
		this.cls = cls;
	}
	
	public void setMtd(String mtd) {
		this.mtd = mtd;
	}
	
	public String getCls() {
		return this.cls;
	}
	
	public String getMtd() {
		return this.mtd;
	}
	
	public int hashCode() {
		// Hashes the joined string, e.g. cls "A" and mtd "b" hash as "A b", matching equals, which
		// compares the same two fields.
		String sig = cls + " " + mtd;
		return sig.hashCode();
	}
	
	public boolean equals(Object obj) {
		if (obj instanceof PICallbackNode) {
			PICallbackNode temp = (PICallbackNode)obj;
			// The other node's names must be non-null here.
			if (temp.getCls().equals(this.cls) && temp.getMtd().equals(this.mtd))
				return true;
			else
				return false;
		}
		else
			return false;
	}
	
	public String toString() {
		return cls + " : " + mtd;
	}
}
