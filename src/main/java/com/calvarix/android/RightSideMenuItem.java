/*
 * Plain data holder for one menu row; numbers default to 0 and texts to null until set.
 */
package com.calvarix.android;

/**
 * One row of the spot menu.
 */
public class RightSideMenuItem {
	private int id;
	private int iconId;
	private String title;
	private String description;
	private String bottomTxt;

	public int getId() {
		return id;
	}

	/**
	 * Each setter returns this, so a row can be built in one chained expression such as new
	 * RightSideMenuItem().setId(1).setTitle(t).
	 */
	public RightSideMenuItem setId(int id) {
		this.id = id;
		return this;
	}

	public int getIconId() {
		return iconId;
	}

	public RightSideMenuItem setIconId(int iconId) {
		this.iconId = iconId;
		return this;
	}

	public String getTitle() {
		return title;
	}

	public RightSideMenuItem setTitle(String title) {
		this.title = title;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public RightSideMenuItem setDescription(String description) {
		this.description = description;
		return this;
	}

	public String getBottomTxt() {
		return bottomTxt;
	}

	public RightSideMenuItem setBottomTxt(String bottomTxt) {
		this.bottomTxt = bottomTxt;
		return this;
	}
}
