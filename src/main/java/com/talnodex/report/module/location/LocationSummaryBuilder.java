/*
 * Turns a list of work items into report rows with a total row first. The constructor resolves the
 * filter: owners switch to their department code, other users keep their own, and sift must be
 * non-null. buildRows copies each item's counts, rate and sub-items and takes the name from the
 * organization tree. It then sorts the rows by rank and prepends a total computed by
 * aggregateRows.
 */
package com.talnodex.report.module.location;

import android.os.Handler;

import com.talnodex.application.SOSApplication;
import com.talnodex.entity.WorkItem;
import com.talnodex.entity.WorkStatData;
import com.talnodex.exreport.dao.Organization;
import com.talnodex.report.module.ReportSift;
import com.talnodex.util.MenuBuilder;
import com.talnodex.util.NumberUtil;
import com.talnodex.util.UserSession;
import com.talnodex.util.storage.DbHelper;
import com.talnodex.util.storage.PreferenceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LocationSummaryBuilder {

	private ReportSift sift;
	private Handler handler;

	private DbHelper database = null;
	private String employeeCode;

	public LocationSummaryBuilder(Handler handler, ReportSift sift) {
		this.handler = handler;
		this.sift = sift;
		database = DbHelper.getInstance(SOSApplication.getInstance());
		initSift();
	}

	/**
	 * For owners the code is replaced by the department found for the employee code, and the view
	 * is marked as a department view; other users keep their own code and a per-staff view.
	 */
	private void initSift() {
		loadEmployeeCode();
        sift.code = employeeCode;
        if (sift.isOwner) {
            Organization codeEM = MenuBuilder.findDepartment(sift.code,
                    SOSApplication.getInstance().getOrganizations());
            sift.code = codeEM.getCode();
            sift.department = codeEM.getName();
            sift.isDept = true;
            sift.isOwner = true;
        } else {
            sift.isDept = false;
            sift.isOwner = false;
        }
	}

	public ReportSift getSift() {
		return sift;
	}

	/**
	 * Only an empty stored value triggers the lookup from the current user and the organization
	 * tree; a null value is kept.
	 */
	private void loadEmployeeCode() {
		employeeCode = PreferenceHelper.getInstance(SOSApplication.getInstance()).getString(
				"employeeCode");
		if ("".equals(employeeCode)) {
			employeeCode = MenuBuilder.findEmployeeCode(UserSession
					.getCurrentUser(SOSApplication.getInstance()),
					SOSApplication.getInstance().getOrganizations());
		}
	}

    /**
     * Sub-items keyed "完成工作数" are left out of both the rows and the total. A row gets no name when
     * its employee code is not in the organization list.
     */
    public List<WorkStatData> buildRows(List<WorkItem> workItems, List<Organization> organizations) {
        ArrayList<WorkStatData> list = new ArrayList<WorkStatData>();
        WorkStatData data;
        for (WorkItem workItem : workItems) {
            data = new WorkStatData();
            data.setRate(workItem.getRate());

            data.setDoneCount(workItem.getDoneCount());
            data.setTotalCount(workItem.getTotalCount());
            Organization o = MenuBuilder.findByCode(workItem.getEmployeeCode(), organizations);
            if (null != o) {
                data.setName(o.getName());
            }
            HashMap<String, Integer> pItem = workItem.getItems();
            if (null != pItem) {
                for (Map.Entry<String, Integer> entry : pItem.entrySet()) {
                    if (!"完成工作数".equals(entry.getKey())) {
                        data.putItem(entry.getKey(), entry.getValue());
                    }
                }
            }
            list.add(data);
        }
        // Sorting happens before the total is inserted at index 0, so the total always stays
        // first.
        Collections.sort(list, new ReverseRankComparator());
        WorkStatData sum = aggregateRows(list);
        WorkStatData s = new WorkStatData();
        s.setType("1");
        s.setTotalPerson(sum.getTotalPerson());
        s.setCompletePerson(sum.getCompletePerson());
        HashMap<String, Integer> pItem = sum.getItems();
        // The total's rate and sub-items are copied only when the aggregate holds an item map.
        if (null != pItem){
            s.setRate(sum.getRate());
            for (Map.Entry<String, Integer> entry : pItem.entrySet()) {
                if (!"完成工作数".equals(entry.getKey())) {
                    s.putItem(entry.getKey(), entry.getValue());
                }
            }
        }
        s.setName("合计");
        list.add(0, s);
        return list;
    }

    /**
     * A null or empty list gives a total with zero person counts and no rate. Otherwise the rate
     * is done count over total count as a truncated percentage, so 7 of 9 gives 77. A zero total
     * count divides by 1 and gives 0. Every row's sub-items are passed to putItem in list order.
     */
    private WorkStatData aggregateRows(ArrayList<WorkStatData> dataList){
        WorkStatData sum = new WorkStatData();
        if (dataList == null || dataList.size() == 0) {
            sum.setTotalPerson(0);
            sum.setCompletePerson(0);
        } else {
            int completePerson = 0;
            int totalPerson = 0;
            int amount = 0;
            int totalCount = 0;
            int doneCount = 0;
            LinkedHashMap<String, Integer> sumMap = null;
            for (WorkStatData workStatData : dataList) {
                totalPerson = workStatData.getTotalPerson() + totalPerson;
                completePerson = workStatData.getCompletePerson() + completePerson;
                amount = NumberUtil.toInt(workStatData.getRate()) + amount;
                doneCount = workStatData.getDoneCount() + doneCount;
                totalCount = workStatData.getTotalCount() + totalCount;
                sumMap = workStatData.getItems();
                if (null == sumMap) {
                    continue;
                } else {
                    for (Map.Entry<String, Integer> entry : sumMap.entrySet()) {
                        if (!"完成工作数".equals(entry.getKey())) {
                            sum.putItem(entry.getKey(), entry.getValue());
                        }
                    }
                }
            }
            sum.setRate(String.valueOf((int) (doneCount * 1.0f / (totalCount == 0 ? 1 : totalCount) * 1.0f * 100)));
            sum.setTotalPerson(totalPerson);
            sum.setCompletePerson(completePerson);
        }
        return sum;
    }

    /**
     * Sorts by rank from highest to lowest by swapping the operands of Integer.compareTo.
     */
    class ReverseRankComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareRank((WorkStatData) lhs,
                    (WorkStatData) rhs);

        }

        public int compareRank(WorkStatData workStatData,
                               WorkStatData statData2) {
            Integer rank1 = workStatData.getRank();
            Integer rank2 = statData2.getRank();
            return (rank2.compareTo(rank1));
        }
    }

}
