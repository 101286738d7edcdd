package se.brivinia.util;

/**
 * Package prefixes of well-known libraries that apps bundle; their classes are not app code.
 */
public class LibPackageNames {
	/**
	 * Each prefix ends with a dot, so "java." matches "java.util.List" but not
	 * "javafx.scene.Node".
	 */
	private static final String[] LIB_PACKAGES = {
		"android.", "androidx.", "dalvik.", "java.", "javax.", "kotlin.", "kotlinx.",
		"com.google.", "com.android.", "com.squareup.", "com.facebook.", "io.reactivex.",
		"okhttp3.", "okio.", "retrofit2.", "org.apache.", "org.json.", "org.xmlpull.",
	};

	/**
	 * Prefix match only; the first hit returns, so the order of entries does not change the
	 * result.
	 */
	public static boolean isLibClass(String className) {
		for (String lib : LIB_PACKAGES) {
			if (className.startsWith(lib)) {
				return true;
			}
		}
		return false;
	}
}
