package com.talnodex.util;

import com.talnodex.config.Config;
import com.talnodex.dao.News;
import com.talnodex.util.json.JsonArray;
import com.talnodex.util.json.JsonObject2;

import org.jsoup.Jsoup;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches one page of news about a customer from the app's server (whose host is a setting). The
 * server answers a JSON array of {url, title, dateTime, from, content}.
 */
public class NewsFetcher {

    /** The news from position offset on; an empty list when there are no more. */
    public static List<News> fetchNews(String customerName, int offset) throws IOException {
        String url = Config.getMobileUrl() + "mobile/customer/news.do?customerName="
                + URLEncoder.encode(customerName == null ? "" : customerName, "UTF-8")
                + "&offset=" + offset;
        String body = Jsoup.connect(url).ignoreContentType(true).timeout(5000).execute().body();
        List<News> list = new ArrayList<News>();
        JsonArray array = new JsonArray(body);
        for (int i = 0; i < array.length(); i++) {
            JsonObject2 item = array.getJsonObject(i);
            News news = new News();
            news.setUrl(item.optString("url"));
            news.setTitle(item.optString("title"));
            news.setDateTime(item.optString("dateTime"));
            news.setFrom(item.optString("from"));
            news.setContent(item.optString("content"));
            list.add(news);
        }
        return list;
    }
}
