package com.talnodex.report.firstpage;

import com.talnodex.dao.VisitSummaryTable;
import com.talnodex.report.view.ChartAnnotation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds the text of a customer visit card or chart: today's visits, the average visits per day
 * (of a period summary when one is set), the chart title and the format of the bar values (one
 * decimal).
 */
public class ReportBuilder implements CardData {

    private VisitSummaryTable visitSummary;
    private String averageVisits;
    private String todayVisits;

    public void setVisitSummary(VisitSummaryTable visitSummary) {
        this.visitSummary = visitSummary;
    }

    public void setAverageVisits(String averageVisits) {
        this.averageVisits = averageVisits;
    }

    public void setTodayVisits(String todayVisits) {
        this.todayVisits = todayVisits;
    }

    public String getAverageVisits() {
        if (visitSummary != null) {
            return average(visitSummary.getVisitPoint(), visitSummary.getAllDay());
        }
        return averageVisits == null ? "0.0" : averageVisits;
    }

    public String getTodayVisits() {
        return todayVisits == null ? "0" : todayVisits;
    }

    @Override
    public List<String[]> getFigures() {
        List<String[]> figures = new ArrayList<String[]>();
        figures.add(new String[]{"今日拜访", getTodayVisits()});
        figures.add(new String[]{"人均拜访", getAverageVisits()});
        return figures;
    }

    @Override
    public String getDetail() {
        return null;
    }

    @Override
    public List<String[]> getRows() {
        return Collections.emptyList();
    }

    /** e.g. "人均拜访:0.2" for 3 visits over 13 days. */
    public String getChartTitle() {
        return "人均拜访:" + getAverageVisits();
    }

    public ChartAnnotation getAnnotation() {
        return new ChartAnnotation() {
            @Override
            public String formatValue(float input) {
                return String.format("%.1f", input);
            }
        };
    }

    /** Visits over days, rounded to one decimal; "0.0" without days or with unreadable text. */
    private static String average(String visits, String days) {
        try {
            float allVisit = visits == null ? 0f : Float.parseFloat(visits);
            float allDay = days == null ? 0f : Float.parseFloat(days);
            if (allDay == 0) {
                return "0.0";
            }
            return String.valueOf(Math.round(allVisit / allDay * 10) / 10.0f);
        } catch (NumberFormatException e) {
            return "0.0";
        }
    }
}
