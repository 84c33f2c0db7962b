/*
 * Scrapes a search results page with jsoup and turns its result links into News objects.
 * getNewsBySite fetches the page with a five-second timeout, takes the third table and builds one
 * News per inner table that holds a link; main runs it once and prints the count, and getTestNews
 * returns fixed sample data.
 */
package com.talnodex.util;

import com.talnodex.dao.News;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * @Description: 调用百度搜索获取实时的新闻数据。
 */
public class NewsFetchUtil {

	public static void main(String[] args) {
		String baseUrl = "http://www.baidu.com/baidu?word=示例公司&tn=baidulocal&cl=3&ct=0&qq-pf-to=pcqq.c2c";
		System.out.println(getNewsBySite(baseUrl).size());
	}

	/**
	 * @Description: 可以格式化原网页中的数据
	 */
	public static List<News> getNewsBySite(String baseUrl) {
		List<News> newsList = new ArrayList<News>();
		try {
			Document doc = Jsoup.connect(baseUrl).timeout(5000)
					.get();
			//doc原文档
			Document doc2 = Jsoup.parse(doc.toString());
			Elements eles = doc2.select("table");
			//获取所有可用table
			if (eles.size() < 3) {
				return newsList;
			}
			Element table = eles.get(2);
			//第三个table用作本地新闻
			Elements divs = table.children().select("table");
			
			// select matches the children and their descendants, so nested tables are included;
			// tables with no link are skipped.
			for (Element div : divs) {
				if (div.getElementsByTag("a").isEmpty()) {
					continue;
				}
				News news = new News();
				String url = div.getElementsByTag("a").attr("href");
				String title = div.getElementsByTag("a").get(0).text();
				//网站类似TITLE_来源 - 日期
				String[] strs = title.split("-");// 将TITLE_来源 解析出来
				// The source is the second piece after splitting on "-", or on "_" when there is
				// no "-"; for example "News_Site" gives "Site". With neither separator the fixed
				// default is used.
				if(strs.length < 2){
					strs = title.split("_");
				}
				String from = strs.length > 1 ? strs[1] : "百度搜索";
				String text = div.getElementsByTag("a").get(0).siblingElements().select("font").text();
				if(text.split("...").length>2){
					
				}
				news.setUrl(url);
				news.setTitle(title);
				// The date is the moment of fetching, not a date read from the page.
				news.setDateTime(new Date().toLocaleString());
				news.setFrom(from);
				news.setContent(text);
				newsList.add(news);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return newsList;
	}

	/**
	 * @Description: 本地测试数据
	 */
	public static List<News> getTestNews(String baseUrl) {
		// baseUrl is ignored; the list holds the same News object three times, so changing one
		// entry changes all three.
		List<News> newsList = new ArrayList<News>();
		News news = new News();
		news.setContent("示例公司"
				+ "(原样例集团)"
				+ "移动营销管理平台"
				+ "以出色的市场表现入选新书案例阵营。 "); 
		news.setTitle("示例公司示例公司示例公司");
		news.setFrom("示例公司");
		news.setUrl("http://www.baidu.com");
		newsList.add(news);
		newsList.add(news);
		newsList.add(news);
		return newsList;
	}


}
