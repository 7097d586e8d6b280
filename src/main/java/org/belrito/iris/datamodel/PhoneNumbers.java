package org.belrito.iris.datamodel;

import com.belrito.android.xsilibrary.contact.Contact;

/**
 * Contact with separate home and work numbers kept alongside the inherited contact data.
 */
public class PhoneNumbers extends Contact {

	private String home;
	
	private String work;

	
	/**
	 * @param home the home to set
	 */
	public void setHome(String home) {
		this.home = home;
	}

	/**
	 * @return the home
	 */
	public String getHome() {
		return home;
	}

	/**
	 * @param work the work to set
	 */
	public void setWork(String work) {
		this.work = work;
	}

	/**
	 * @return the work
	 */
	public String getWork() {
		return work;
	}

	
}
