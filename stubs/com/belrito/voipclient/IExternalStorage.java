// Stand-in for the native VoIP engine's persistent-storage callback interface (com.belrito.voipclient).
package com.belrito.voipclient;

public interface IExternalStorage {
	boolean storeData(String key, byte[] data);

	byte[] restoreData(String key);
}
