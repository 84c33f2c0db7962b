package com.talnodex.im.session;

/**
 * A screen that can locate the user and take a photo for an attendance card.
 */
public interface ImSessionHost {

	/** The last location (and photo) the host has. */
	ImSessionInfo getLocationInfo();

	/** Locates the user and answers with an {@link ImSessionInfo}. */
	void requestLocation(ImCallback callback);

	/** Takes a photo and answers with an {@link ImSessionInfo} holding its path. */
	void requestPhoto(ImCallback callback);

	default ImSessionInfo getSessionInfo() {
		return getLocationInfo();
	}

	/** Signing in needs the location. */
	default void requestAttend(ImCallback callback) {
		requestLocation(callback);
	}

	/** The attendance photo. */
	default void requestSettings(ImCallback callback) {
		requestPhoto(callback);
	}
}
