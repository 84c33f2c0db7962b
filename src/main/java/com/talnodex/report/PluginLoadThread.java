/*
 * Fetches one plugin's report data on a worker thread and caches the text on disk. The request URL
 * is the plugin's report URL with the enterprise code, device id and device code appended as query
 * parameters. The cache file name is built from the plugin's app id.
 */
package com.talnodex.report;

import com.talnodex.application.SOSApplication;
import com.talnodex.log.Logger;
import com.talnodex.plugin.PluginInfo;
import com.talnodex.util.DeviceInfo;
import com.talnodex.util.UserSession;
import com.talnodex.util.cache.DiskCache;
import com.talnodex.util.cache.NetClient;

import java.util.concurrent.CountDownLatch;

public class PluginLoadThread extends Thread {
    private PluginInfo plugin;
    private CountDownLatch latch;


    public PluginLoadThread(PluginInfo plugin, CountDownLatch latch) {
        this.plugin = plugin;
        this.latch = latch;
    }

    @Override
    public void run() {
        StringBuilder urls = new StringBuilder();
        urls.append(plugin.getRpurl());
        urls.append("?entCode=");
        urls.append(UserSession.getEntCode());
        urls.append("&deviceId=");
        urls.append(UserSession.getDeviceId());
        urls.append("&deviceCode=");
        urls.append(DeviceInfo.getDeviceCode(SOSApplication.getAppContext()));
        String url = urls.toString();

        try {
            Logger.info("PlugReportReader", "加载插件信息:" + plugin.getAppid() + "--" + url + "--");
            String text = NetClient.getString(String.valueOf(plugin.getAppid()), url);
            Logger.info("PlugReportReader", "加载插件完成:" + plugin.getAppid() + "--" + url + "--" + text);
            DiskCache.writeFile(text, "ReportPlugin_" + String.valueOf(plugin.getAppid()));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Counted down in finally, so a thread awaiting the latch is released whether the
            // fetch succeeds or throws; each thread accounts for exactly one count.
            latch.countDown();
        }
    }
}
