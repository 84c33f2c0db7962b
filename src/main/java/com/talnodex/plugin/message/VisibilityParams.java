/*
 * Carries a visibility flag; either value, true or false, is valid.
 */
package com.talnodex.plugin.message;

public class VisibilityParams extends PluginParam {
	private boolean visible;
	public boolean isVisible() {
		return visible;
	}
	@Override
	public boolean isValid() {
		return true;
	}
}
