package com.talnodex.util;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The card helpers of the chat and work screens under the names they use; the cards are built
 * by CardDetailView from the request's tsclientdata XML (a root with a name and one child per
 * field: id, type, value).
 */
public class CardTextUtil {

    public static View createViewFromXml(Context context, Activity activity, String xml) {
        return CardDetailView.drawXmlViewFunction(context, activity, xml);
    }

    public static View createDetailView(Context context, Activity activity, String xml) {
        return CardDetailView.drawXmlDetailView(context, activity, xml);
    }

    public static View createClientDataCard(Context context, Activity activity, String xml) {
        return CardDetailView.drawXmlContentView(context, activity, xml);
    }

    /** The title of a form record: its root's name. */
    public static String getTitleFromXml(String xml) {
        return CardDetailView.getXmlName(xml);
    }

    public static View createAttendanceView(Context context, String requestData) {
        return CardDetailView.drawAttendanceView(context, requestData);
    }

    public static View createEventCard(Context context, String requestData) {
        return CardDetailView.drawAttendanceView(context, requestData);
    }

    public static View createVisitView(Context context, String requestData) {
        return CardDetailView.drawVisitView(context, requestData);
    }

    public static View createCustomCard(Context context, String requestData) {
        return CardDetailView.drawVisitView(context, requestData);
    }

    public static View createPhotoView(Activity activity, Context context, String requestData) {
        return CardDetailView.drawPhotoMsgView(activity, context, requestData);
    }

    public static View createSignInCard(Activity activity, Context context, String requestData) {
        return CardDetailView.drawPhotoMsgView(activity, context, requestData);
    }

    /** The XML with its photo names turned into the enterprise's picture paths. */
    public static String convert(Context context, String xml) {
        return CardDetailView.transPhotoUrl(context, xml);
    }

    public static String toDisplayText(Context context, String xml) {
        return convert(context, xml);
    }

    /** The XML without characters the server cannot store (emoji), with photo paths converted. */
    public static String filterContent(Context context, String xml) {
        return convert(context, EmojiFilter.filterEmoji(xml));
    }

    /** A picture's full path from the enterprise path pattern and the file name. */
    public static String buildPath(String entPicPath, String fileName) {
        return CardDetailView.transformationPhotoPath(entPicPath, fileName);
    }

    /** The value of the remarks field ("" when the record has none). */
    public static String getRemarks(String xml) {
        for (HashMap<String, String> item : CardDetailView.getItemList(xml)) {
            String id = item.get("id");
            if (id != null && id.toLowerCase().contains("remark")) {
                return item.get("value") == null ? "" : item.get("value");
            }
        }
        return "";
    }

    /** The record's non-empty field values in order (the first is the customer); the root's name if none. */
    public static String[] parseFields(String subType, String xml) {
        List<String> values = new ArrayList<String>();
        for (HashMap<String, String> item : CardDetailView.getItemList(xml)) {
            String value = item.get("value");
            if (!TextUtils.isEmpty(value)) {
                values.add(value);
            }
        }
        if (values.isEmpty()) {
            String name = CardDetailView.getXmlName(xml);
            if (!TextUtils.isEmpty(name)) {
                values.add(name);
            }
        }
        return values.toArray(new String[values.size()]);
    }

    public static String[] getDisplayTexts(String subType, String xml) {
        return parseFields(subType, xml);
    }

    /** The card's texts; never empty, so [0] is always there. */
    public static String[] getCardTexts(String subType, String xml) {
        String[] texts = parseFields(subType, xml);
        return texts.length > 0 ? texts : new String[]{""};
    }
}
