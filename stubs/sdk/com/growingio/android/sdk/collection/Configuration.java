// Stand-in for the GrowingIO analytics SDK's start-up configuration. Holds the settings;
// nothing is sent anywhere.
package com.growingio.android.sdk.collection;

public class Configuration {
    private boolean useId;
    private String channel;
    private boolean trackAllFragments;

    public Configuration useID() {
        useId = true;
        return this;
    }

    public Configuration setChannel(String channel) {
        this.channel = channel;
        return this;
    }

    public Configuration trackAllFragments() {
        trackAllFragments = true;
        return this;
    }

    public String getChannel() {
        return channel;
    }
}
