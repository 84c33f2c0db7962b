package com.talnodex.plugin.campaign;

/**
 * The campaign a plugin was installed through (from the plugin list JSON), reported to the data
 * center on install.
 */
public class PluginCampaign {

	private String campaignId;
	private String campaignType;
	private String campaignName;
	private String channel;

	public String getCampaignId() {
		return campaignId;
	}

	public String getCampaignType() {
		return campaignType;
	}

	public String getCampaignName() {
		return campaignName;
	}

	public String getChannel() {
		return channel;
	}
}
