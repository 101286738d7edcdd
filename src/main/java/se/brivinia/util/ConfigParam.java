/*
 * Static shared settings: three reassignable path strings that start empty, integer codes for
 * component kinds, and Android base-class names.
 */
package se.brivinia.util;

public class ConfigParam {
	public static String classFileRootPath = "";
	public static String projectRootPath = "";
	public static String apkPath = "";
	/**
	 * Codes 0 to 4 follow the order of the names below; 5 has no name.
	 */
	public static final int CLS_TYPE_ACT = 0;
	public static final int CLS_TYPE_SER = 1;
	public static final int CLS_TYPE_REV = 2;
	public static final int CLS_TYPE_PRO = 3;
	public static final int CLS_TYPE_LIS = 4;
	public static final int CLS_TYPE_OTHERS = 5;
	
	public static final String ACT_CLS_NAME = "android.app.Activity";
	public static final String SER_CLS_NAME = "android.app.Service";
	public static final String REV_CLS_NAME = "android.content.BroadcastReceiver";
	public static final String PRO_CLS_NAME = "android.content.ContentProvider";
	public static final String LISTENER_NAME = "Listener";
}
