/*
 * Describes a user-tracking call by method name and string arguments, and checks it against a
 * fixed set of event types.
 */
package com.talnodex.plugin.message;

import android.text.TextUtils;

import com.talnodex.logutil.usertrack.UserTrackEventType;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class TrackParams extends PluginParam {
	private String method;
	private Map<String, String> arguments;
	public String getMethod() {
		return method;
	}
	public Map<String, String> getArguments() {
		return arguments;
	}
	@Override
	public boolean isValid() {
		List<String> methodList= Arrays.asList(
			UserTrackEventType.EVENT,
			UserTrackEventType.EVENT_WITH_VALUE,
			UserTrackEventType.EVENT_BEGIN,
			UserTrackEventType.EVENT_END,
			UserTrackEventType.PAGE_BEGIN,
			UserTrackEventType.PAGE_END,
			UserTrackEventType.PAGE_CLICK,
			UserTrackEventType.PAGE_ERROR
		);
		// Passes only if the method is non-empty, appears among the listed event types, and the
		// arguments hold at least one entry; a null map fails.
		return ( !TextUtils.isEmpty(method)&& methodList.contains(method)&&arguments!=null&&arguments.entrySet().size()>0);
	}
}
