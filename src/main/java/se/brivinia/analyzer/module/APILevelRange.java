/*
 * A pair of start and end API levels that can serve as a hash key, since equality and hashing both
 * depend only on the two numbers.
 */
package se.brivinia.analyzer.module;

public class APILevelRange {
	public int startAPILevel;
	public int endAPILevel; 
	
	public APILevelRange(int startAPILevel, int endAPILevel) {
		super();
		this.startAPILevel = startAPILevel;
		this.endAPILevel = endAPILevel;
	}

	@Override
	public int hashCode() {
		// Equal ranges build the same text (21 and 28 give "21 28"), so equal objects always hash
		// alike.
		String hashStr = startAPILevel + " " + endAPILevel;
		return hashStr.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof APILevelRange) {
			APILevelRange rng = (APILevelRange)obj;
			if (rng.startAPILevel == this.startAPILevel && rng.endAPILevel == this.endAPILevel) {
				return true;				
			}
		}
		return false;
	}
	
	@Override
	public String toString() {
		return startAPILevel + " -> " + endAPILevel;
	}
}
