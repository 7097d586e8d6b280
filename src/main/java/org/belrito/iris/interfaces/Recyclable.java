package org.belrito.iris.interfaces;

/**
 * Declares one method, release(), for implementing types to supply.
 */
public interface Recyclable {
	void release();
}
