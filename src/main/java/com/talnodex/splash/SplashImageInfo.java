/*
 * Carries a splash image's url, local path, int force value and version string as plain getters
 * and setters; unset strings stay null and force stays 0.
 */
package com.talnodex.splash;

public class SplashImageInfo {

	private String url;
	private String path;
	private int force;
	private String version;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getForce() {
		return force;
	}

	public void setForce(int force) {
		this.force = force;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
