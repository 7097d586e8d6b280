package org.belrito.iris.util;

/**
 * Class that contains storage paths used by the iris.
 */
public class StoragePaths {
	public static String filesDir = IrisUtils.getContext().getFilesDir().toString();
	public static String irisDir = "/iris/";
	/**
	 * Computed once at class load, so later changes to filesDir or irisDir do not affect it.
	 */
	public static final String ROOT_DIR = filesDir + irisDir;
	public static final String VCARD_DIR = "vcards/";
}
