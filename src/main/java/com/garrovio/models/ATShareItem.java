package com.garrovio.models;

/**
 * What is shared: a link with its title and description.
 */
public class ATShareItem {
	private String url;
	private String title;
	private String description;

	/**
	 * Stores the three values as given; nothing is checked, so any may be null.
	 */
	public ATShareItem(String url, String title, String description) {
		this.url = url;
		this.title = title;
		this.description = description;
	}

	public String getUrl() {
		return url;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}
}
