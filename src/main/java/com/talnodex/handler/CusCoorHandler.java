/*
 * Loads customer map points from v30_md_customer on background threads and reports them as a
 * Message with what 0x800001 to the Handler passed to the constructor. Rows of type "dis" become
 * "agency" entries, filled in with dictionary texts, a customer count and stock sums from further
 * queries; rows of type "cus" become "farmers" entries. Each public method keeps entries whose
 * latitude and longitude are both neither "0" nor empty. It adds one null element per kept entry,
 * so the list in msg.obj has as many elements as there are located customers.
 */
package com.talnodex.handler;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.talnodex.dao.CustomerCoorVO;
import com.talnodex.log.Logger;
import com.talnodex.sales.R;
import com.talnodex.util.storage.DbHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能：客户坐标操作类
 * 
 */
public class CusCoorHandler {
	private Context context = null;
	private Handler handler = null;
	private DbHelper dbOperator;
	private Bitmap agencyBitmap, farmerBitmap;

	public CusCoorHandler(Context context, Handler handler) {
		this.context = context;
		dbOperator = DbHelper.getInstance(this.context);
		this.handler = handler;
		agencyBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.agency_location);
		farmerBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.farmers_loaction);
	}

	/**
	 * Runs on a new thread and loads agencies first, then farmers, into one list. The Handler must
	 * be non-null, since sendMessage is called on it from that thread.
	 */
	public void syncCustomerCoordinates() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				List<Bitmap> cusBitmaps = new ArrayList<Bitmap>();
				List<CustomerCoorVO> customerCoorVOs = loadAllCoordinates();
				for (int i = 0; i < customerCoorVOs.size(); i++) {
					CustomerCoorVO customerCoorVO = customerCoorVOs.get(i);
					// Coordinates such as "0.0" pass this check. Text that is not a number makes
					// parseDouble throw, which is not caught, so the thread ends and no message is
					// sent.
					if (!customerCoorVO.getLatitude().equals("0") && !customerCoorVO.getLatitude().equals("")
							&& !customerCoorVO.getLongitude().equals("0") && !customerCoorVO.getLongitude().equals("")) {
						Logger.info("CusCoorHandler", "customer old lat = " + customerCoorVO.getLatitude()
								+ "; lon = " + customerCoorVO.getLongitude());

						// Scales degrees by 100000 and floors: latitude "23.123456" gives
						// 2312345.6 and then 2312345. A negative value floors downward, so
						// -23.123456 gives -2312346.
						double dLat = Double.parseDouble(customerCoorVO.getLatitude()) * 100000;
						double dLon = Double.parseDouble(customerCoorVO.getLongitude()) * 100000;
						int nLat = (int) Math.floor(dLat);
						int nLon = (int) Math.floor(dLon);
						// Entries from the farmer query carry type "farmers", so only they are
						// logged here.
						if (!customerCoorVO.getType().equals("agency")) {
							Logger.info("CusCoorHandler", "customer farmer" + " name = " + customerCoorVO.getF_name() + "; code = " + customerCoorVO.getF_code());
						}
						cusBitmaps.add(null);
					}
				}
				Message msg = new Message();
				msg.obj = cusBitmaps;
				msg.what = 0x800001;
				handler.sendMessage(msg);
			}
		};
		thread.start();
	}

	/**
	 * Same as syncCustomerCoordinates but queries only type "cus" rows into a fresh list. Those
	 * entries are typed "farmers", so the agency logging branch is not taken here.
	 */
	public void loadFarmerCoordinates() {

			Thread thread = new Thread() {
				@Override
				public void run() {
					List<Bitmap> cusBitmaps = new ArrayList<Bitmap>();
					List<CustomerCoorVO> farmerCoorVOs = new ArrayList<CustomerCoorVO>();
					queryFarmerCoords(farmerCoorVOs);

					for (int i = 0; i < farmerCoorVOs.size(); i++) {
						CustomerCoorVO customerCoorVO = farmerCoorVOs.get(i);
						if (!customerCoorVO.getLatitude().equals("0") && !customerCoorVO.getLatitude().equals("")
								&& !customerCoorVO.getLongitude().equals("0") && !customerCoorVO.getLongitude().equals("")) {
							double dLat = Double.parseDouble(customerCoorVO.getLatitude()) * 100000;
							double dLon = Double.parseDouble(customerCoorVO.getLongitude()) * 100000;
							int nLat = (int) Math.floor(dLat);
							int nLon = (int) Math.floor(dLon);
							if (customerCoorVO.getType().equals("agency")) {
								Logger.info("CusCoorHandler", "customer agency" + " name = " + customerCoorVO.getA_name() + "; code = " + customerCoorVO.getA_code());
							} else {
								Logger.info("CusCoorHandler", "customer farmer" + " name = " + customerCoorVO.getF_name() + "; code = " + customerCoorVO.getF_code());
							}
							cusBitmaps.add(null);
						}
					}

					Message msg = new Message();
					msg.obj = cusBitmaps;
					msg.what = 0x800001;
					handler.sendMessage(msg);
				}
			};
			thread.start();
	
	}

	/**
	 * Agency-only counterpart: it queries only type "dis" rows, all typed "agency", so the farmer
	 * logging branch is not taken here.
	 */
	public void loadAgencyCoordinates() {

			Thread thread = new Thread() {
				@Override
				public void run() {
					List<Bitmap> cusBitmaps = new ArrayList<Bitmap>();
					List<CustomerCoorVO> agencyCoorVOs = new ArrayList<CustomerCoorVO>();
					queryAgencyCoords(agencyCoorVOs);

					for (int i = 0; i < agencyCoorVOs.size(); i++) {
						CustomerCoorVO customerCoorVO = agencyCoorVOs.get(i);
						if (!customerCoorVO.getLatitude().equals("0") && !customerCoorVO.getLatitude().equals("")
								&& !customerCoorVO.getLongitude().equals("0") && !customerCoorVO.getLongitude().equals("")) {
							double dLat = Double.parseDouble(customerCoorVO.getLatitude()) * 100000;
							double dLon = Double.parseDouble(customerCoorVO.getLongitude()) * 100000;
							int nLat = (int) Math.floor(dLat);
							int nLon = (int) Math.floor(dLon);
							if (customerCoorVO.getType().equals("agency")) {
								Logger.info("CusCoorHandler", "customer agency" + " name = " + customerCoorVO.getA_name() + "; code = " + customerCoorVO.getA_code());
							} else {
								Logger.info("CusCoorHandler", "customer farmer" + " name = " + customerCoorVO.getF_name() + "; code = " + customerCoorVO.getF_code());
							}
							cusBitmaps.add(null);
						}
					}

					Message msg = new Message();
					msg.obj = cusBitmaps;
					msg.what = 0x800001;
					handler.sendMessage(msg);
				}
			};
			thread.start();
	
	}

	/**
	 * Both queries append to and return the same list, so agency entries come before farmer
	 * entries.
	 */
	private List<CustomerCoorVO> loadAllCoordinates() {
		List<CustomerCoorVO> customerCoorVOs = new ArrayList<CustomerCoorVO>();

		customerCoorVOs = queryAgencyCoords(customerCoorVOs);
		customerCoorVOs = queryFarmerCoords(customerCoorVOs);

		return customerCoorVOs;
	}

	private List<CustomerCoorVO> queryAgencyCoords(List<CustomerCoorVO> customerCoorVOs) {
		Logger.info("CusCoorHandler", "getCoorByAgency begin");
		String[] args = new String[] { "dis" };
		// Rows with type "dis" are the ones labelled "agency" below.
		Cursor cursor = dbOperator.query("v30_md_customer", null, "type=?", args, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				CustomerCoorVO customercoor = new CustomerCoorVO();
				String coor = cursor.getString(cursor.getColumnIndex("coordinate"));
				// The coordinate is stored as "longitude,latitude": "113.2,23.1" gives longitude
				// 113.2 and latitude 23.1. A null column is treated as no coordinate.
				String[] coorItmes = (coor == null ? "" : coor).split(",");
				if (coorItmes.length > 1) {
					customercoor.setLongitude(coorItmes[0]);
					customercoor.setLatitude(coorItmes[1]);
				} else {
					customercoor.setLongitude("0");
					customercoor.setLatitude("0");

				}

				String code = cursor.getString(cursor.getColumnIndex("code"));
				String name = cursor.getString(cursor.getColumnIndex("name"));
				String isUniqueSale = cursor.getString(cursor.getColumnIndex("isUniqueSale"));
				cursor.getString(cursor.getColumnIndex("amountFarmer"));
				cursor.getString(cursor.getColumnIndex("sowAmount"));
				cursor.getString(cursor.getColumnIndex("fatAmount"));
				String fundAbility = cursor.getString(cursor.getColumnIndex("fundAbility"));

				customercoor.setA_code(code == null ? "" : code);
				customercoor.setA_name(name == null ? "" : name);
				// A null code is looked up as "", which returns "" unless the dictionary has an
				// empty code.
				customercoor.setA_isUniqueSale(queryDictionaryText(isUniqueSale == null ? "" : isUniqueSale));
				// The farmer count is computed from active customers whose disCode is this row's
				// code, not read from the amountFarmer column.
				customercoor.setA_amountFarmer(countCustomersByDis(code));
				String queryAmountSummaryValue = queryAmountSummary(code);
				customercoor.setA_amountStock(queryAmountSummaryValue);

				customercoor.setA_fundAbility(queryDictionaryText(fundAbility == null ? "" : fundAbility));
				customercoor.setType("agency");

				customerCoorVOs.add(customercoor);
			}
			cursor.close();
		}
		return customerCoorVOs;
	}

	private List<CustomerCoorVO> queryFarmerCoords(List<CustomerCoorVO> customerCoorVOs) {
		Logger.info("CusCoorHandler", "getCoorByAgency begin");
		String[] args = new String[] { "cus" };
		// Selects rows with type "cus". Unlike the agency query, the name is stored as read, so it
		// may be null.
		Cursor cursor = dbOperator.query("v30_md_customer", null, "type=?", args, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				CustomerCoorVO customercoor = new CustomerCoorVO();
				String coor = cursor.getString(cursor.getColumnIndex("coordinate"));
				String[] coorItmes = (coor == null ? "" : coor).split(",");

				if (coorItmes.length > 1) {
					customercoor.setLongitude(coorItmes[0]);
					customercoor.setLatitude(coorItmes[1]);
				} else {
					customercoor.setLongitude("0");
					customercoor.setLatitude("0");

				}

				String f_name = cursor.getString(cursor.getColumnIndex("name"));

				String f_amountStock = cursor.getString(cursor.getColumnIndex("sowAmount"));
				String f_finishAmountStock = cursor.getString(cursor.getColumnIndex("fatAmount"));

				String f_stageCode = cursor.getString(cursor.getColumnIndex("customerStatus"));

				customercoor.setF_name(f_name);
				// Joins the raw column texts, so a null column shows as "null": 12 sows and a null
				// finish count give "母猪(12) 育肥(null)".
				customercoor.setF_amountStock("母猪(" + f_amountStock + ")" + " 育肥(" + f_finishAmountStock + ")");

				if (f_stageCode == null) {
					f_stageCode = "";
				}
				customercoor.setF_stageCode(queryDictionaryText(f_stageCode));

				customercoor.setType("farmers");

				customerCoorVOs.add(customercoor);
			}
			cursor.close();
		}
		return customerCoorVOs;
	}

	/**
	 * Returns the "text" of the first dictionary row with this code, or "" when no row matches or
	 * the cursor is null.
	 */
	private String queryDictionaryText(String code) {
		String text = "";
		Cursor cursor = dbOperator.query("v30_md_ent_dictionary", null, "code=?", new String[] { code }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				text = cursor.getString(cursor.getColumnIndex("text"));
			}
			cursor.close();
		}
		return text;
	}

	private String countCustomersByDis(String disCode) {
		String count;
		// 转义单引号，防止SQL注入
		String safeCode = String.valueOf(disCode).replace("'", "''");
		String sql = "select count(*) from v30_md_customer where disCode='" + safeCode + "' and status='0'";
		count = dbOperator.queryCount(sql) + "";
		return count;
	}

	private String queryAmountSummary(String disCode) {
		int sowAmount = 0;
		int fatAmount = 0;
		// Both sums come from one aggregate query over active customers with this disCode, which
		// yields a single row, so the loop reads it once: sums 5 and 8 give "母猪(5) 育肥猪(8)".
		Cursor cursor = dbOperator.query("v30_md_customer", new String[] { 
				"sum(sowAmount)",
				"sum(fatAmount)" }, "disCode=? and status=?", new String[] { disCode, "0" }, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				sowAmount = cursor.getInt(cursor.getColumnIndex("sum(sowAmount)"));
				fatAmount = cursor.getInt(cursor.getColumnIndex("sum(fatAmount)"));
			}
			cursor.close();
		}

		return "母猪(" + sowAmount + ") 育肥猪(" + fatAmount + ")";
	}

}
