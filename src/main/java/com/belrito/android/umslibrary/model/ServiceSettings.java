/*
 * Simple XML maps a service element onto this; both children are optional, so a missing visible
 * stays true and a missing name stays null.
 */
package com.belrito.android.umslibrary.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "service")
public class ServiceSettings {

	@Element(name = "name", required = false)
	private String name;

	@Element(name = "visible", required = false)
	private boolean visible = true;

	public String getName() {
		return name;
	}

	public boolean isVisible() {
		return visible;
	}
}
