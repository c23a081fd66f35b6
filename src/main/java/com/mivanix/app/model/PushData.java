/*
 * Holds a Data payload and an is_background flag, using only plain getters and setters.
 */
package com.mivanix.app.model;

public class PushData {

	Data data;
	boolean is_background;

	public Data getData() {
		return data;
	}

	public void setData(Data data) {
		this.data = data;
	}

	public boolean is_background() {
		return is_background;
	}

	public void setIs_background(boolean is_background) {
		this.is_background = is_background;
	}

}
