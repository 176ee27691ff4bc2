package com.brateria.location;

import java.util.Date;

/**
 * A chat's request to share the location, kept by BackgroundLocationService until the first fix
 * has created its on-my-way post. Stored as JSON by LocationServicePersistence, so the field names
 * matter.
 */
public class LocationQuery {
	private String postMapUuid;
	private String title;
	private String imageUrl;
	private String label;
	/** Hex ARGB without '#', or null when the pin shows an image. */
	private String color;
	private Date startTime;

	public LocationQuery(String postMapUuid, String title, String imageUrl, String label, String color, Date startTime) {
		this.postMapUuid = postMapUuid;
		this.title = title;
		this.imageUrl = imageUrl;
		this.label = label;
		this.color = color;
		this.startTime = startTime;
	}

	public String getPostMapUuid() {
		return postMapUuid;
	}

	public String getTitle() {
		return title;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getLabel() {
		return label;
	}

	public String getColor() {
		return color;
	}

	public Date getStartTime() {
		return startTime;
	}
}
