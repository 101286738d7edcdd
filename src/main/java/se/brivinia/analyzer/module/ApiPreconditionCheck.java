package se.brivinia.analyzer.module;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the API levels an app declares in its plain-text AndroidManifest.xml: the min SDK version
 * (1 when absent) and the max SDK version (else the target SDK version, else the min).
 */
public class ApiPreconditionCheck {
	/**
	 * Both fields are static, so each construction overwrites them and the getters always report
	 * the last manifest read.
	 */
	private static int minSdkVersion = 1;
	private static int maxSdkVersion = 1;

	public ApiPreconditionCheck(String androidManifestXMLPath) {
		String min = "", target = "", max = "";
		try {
			// The factory is not namespace aware by default, so the "android:" prefix below is
			// matched literally as part of the attribute name.
			NodeList usesSdk = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new File(androidManifestXMLPath)).getElementsByTagName("uses-sdk");
			if (usesSdk.getLength() > 0) {
				Element sdk = (Element) usesSdk.item(0);
				// getAttribute returns an empty string for an absent attribute, which the
				// fallbacks below test for.
				min = sdk.getAttribute("android:minSdkVersion");
				target = sdk.getAttribute("android:targetSdkVersion");
				max = sdk.getAttribute("android:maxSdkVersion");
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("cannot read " + androidManifestXMLPath, e);
		}
		// Parsing happens outside the try, so a non-numeric value throws NumberFormatException
		// without the "cannot read" message.
		minSdkVersion = min.isEmpty() ? 1 : Integer.parseInt(min);
		// Max falls back to target, then to min: no max and target 21 gives 21; neither gives min.
		maxSdkVersion = !max.isEmpty() ? Integer.parseInt(max)
				: !target.isEmpty() ? Integer.parseInt(target) : minSdkVersion;
	}

	public static int getMinSdkVersion() {
		return minSdkVersion;
	}

	public static int getMaxSdkVersion() {
		return maxSdkVersion;
	}
}
