/*
 * JUnit test running the loader's decompress step, then dex2jar, with no assertions.
 */
package se.brivinia.test;

import org.junit.Test;

import se.brivinia.analyzer.loader.ApkLoader;

public class ApkLoaderTest {
	@Test
	public void runSoot() {
		ApkLoader.decompress();
		ApkLoader.runDex2Jar();
		
	}
}
