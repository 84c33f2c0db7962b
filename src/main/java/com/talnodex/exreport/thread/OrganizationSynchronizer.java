/*
 * Builds the organization tree used in reports and sends it to a UI Handler as a Message, either
 * straight from stored data or after a network sync. In sync mode, synchronize asks
 * OrganizationManager to sync first and builds the tree from the success callback. Otherwise it
 * builds the tree from local data on the calling thread. The message's what value tells the
 * receiver which path ran, or that building failed. getOrganizationInfo walks the tree with two
 * recursive helpers, one listing units and one gathering employees.
 */
package com.talnodex.exreport.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.talnodex.config.sharedconfig.PersistentSharedConfig;
import com.talnodex.exreport.dao.Organization;
import com.talnodex.exreport.dao.OrganizationInfo;
import com.talnodex.exreport.manager.OrganizationManager;
import com.talnodex.exreport.util.Constants;
import com.talnodex.sync.SynchronizedListener;

import java.util.ArrayList;

public class OrganizationSynchronizer {

	/**
	 * Organization code to build around. When it is null or empty, getOrganizationInfo replaces it
	 * with the code looked up for the current user, so later calls reuse that value.
	 */
	private String code;

	private Handler handler;

	private Context context;

	private boolean isSync = false;

	/**
	 * Set only by a syncing synchronize call so cancelNetSync can stop that request;
	 * getOrganizationInfo creates its own local manager instead.
	 */
	private OrganizationManager organizationManager;

	public OrganizationSynchronizer(Context mContext, Handler mHandler, String code,
			boolean isSync) {

		this.context = mContext;
		this.handler = mHandler;
		this.code = code;
		this.isSync = isSync;
	}

	public void synchronize() {
		if (isSync) {
			organizationManager = new OrganizationManager(context);
			organizationManager.syncReportTypeData(new SynchronizedListener() {

				@Override
				public void syncSuccess() {
					getOrganizations(true);
				}

				@Override
				public void syncFailure() {
					// Failure reuses the sync message id and marks it through arg1; on success
					// getOrganizations leaves arg1 at 0, which equals SYNCHRONIZED_SUCCESS.
					Message message = handler.obtainMessage();
					message.what = Constants.REPORT_ORGANIZATION_SYNC_MSG;
					message.arg1 = Constants.SYNCHRONIZED_ERROR;
					handler.sendMessage(message);
				}

			});
		} else {
			// Without sync the tree is built from stored data and sent as REPORT_ORGANIZATION_MSG.
			getOrganizations(false);
		}
	}

	public void cancelNetSync() {
		if (isSync && organizationManager != null) {
			organizationManager.cancelNetSync();
			// Dropping the reference makes a second cancel a no-op.
			organizationManager = null;
		}

	}

	/**
	 * Builds two lists with matching indexes. d holds the parent unit at level 0 and its
	 * non-employee sub-units in depth-first order. e holds, at the same index, the employees under
	 * that unit at any depth. Returns null when the code matches no organization or the tree cannot
	 * be built.
	 */
	public OrganizationInfo getOrganizationInfo() {

		OrganizationInfo organizationInfo = null;

		OrganizationManager organizationManager = new OrganizationManager(
				context);

		Log.i("org", organizationManager.getAllOrganizationInfo().toString());

		// An empty code falls back to the code looked up from the persisted user id.
		if (code == null || "".equals(code)) {
			code = organizationManager.getCodeByDeviceId(PersistentSharedConfig.getUserId(context));
		}

		Organization org = organizationManager.getOrganizationByCode(code);

		if (org == null) {
			return organizationInfo;
		}

		// The selected organization's parent, not the organization itself, becomes the level 0
		// root; without a parent record the method gives up.
		Organization orgTop = organizationManager.getOrganizationByCode(org
				.getparentCode());
		if (orgTop == null) {
			return organizationInfo;
		}
		String orgTopCode = orgTop.getCode();
		orgTop.setLevel(0);
		ArrayList<Organization> mOrganizations_d = new ArrayList<Organization>();
		mOrganizations_d.add(orgTop);
		ArrayList<ArrayList<Organization>> mOrganizations_e = new ArrayList<ArrayList<Organization>>();

		// Only an owner gets the whole subtree under the parent; anyone else gets d holding just
		// the parent and e holding one list with their own record.
		if ("1".equals(org.getIsOwner())) {
			ArrayList<Organization> mOrganizations = organizationManager
					.getAllOrganizationInfo();
			ArrayList<Organization> mOrganizations_d_0 = new ArrayList<Organization>();
			ArrayList<Organization> mOrganizations_d_1 = new ArrayList<Organization>();

			try {
				if (mOrganizations.size() > 0) {
					// Employees are skipped here; units directly under the root become level 1
					// seeds, and every other unit goes to the pool searched by
					// parserOrganizationD.
					for (int i_i = 0; i_i < mOrganizations.size(); i_i++) {
						Organization mOrganization = mOrganizations.get(i_i);
						if ("1".equals(mOrganization.getIsEmployee())) {
							continue;
						}
						if (orgTopCode.equals(mOrganization.getparentCode())) {
							mOrganization.setLevel(1);
							mOrganizations_d_0.add(mOrganization);
						} else {
							mOrganizations_d_1.add(mOrganization);
						}
					}

					// Each seed is added before its descendants, giving depth-first order; root T
					// with unit A and unit A1 under A yields d = [T(0), A(1), A1(2)].
					for (int i_i = 0; i_i < mOrganizations_d_0.size(); i_i++) {
						Organization mOrganization = mOrganizations_d_0
								.get(i_i);
						mOrganizations_d.add(mOrganization);
						parserOrganizationD(mOrganizations_d, mOrganization,
								mOrganizations_d_1);
					}
				}

			} catch (Exception e) {
				// Any exception while listing units abandons the whole result and returns null.
				Log.i("org", e.toString());
				return organizationInfo;
			}

			// Continuing the example, with employee e1 under A1 and e2 under T, e becomes [[e1 and
			// e2 in stored order], [e1], [e1]]: each unit's list includes employees of all its
			// sub-units.
			for (int i_i = 0; i_i < mOrganizations_d.size(); i_i++) {
				ArrayList<Organization> mOrganizations_i = new ArrayList<Organization>();
				Organization mOrganization_i = mOrganizations_d.get(i_i);
				parserOrganizationE(mOrganizations_i, mOrganization_i,
						mOrganizations);
				mOrganizations_e.add(mOrganizations_i);
			}

		} else {
			ArrayList<Organization> mOrganizations_i = new ArrayList<Organization>();
			mOrganizations_i.add(org);
			mOrganizations_e.add(mOrganizations_i);
		}
		organizationInfo = new OrganizationInfo();
		organizationInfo.setmOrganization_d(mOrganizations_d);
		organizationInfo.setmOrganization_e(mOrganizations_e);
		return organizationInfo;
	}

	/**
	 * flag only picks the message id; a null result is always sent as REPORT_ORGANIZATION_ERR_MSG,
	 * even after a successful sync.
	 */
	private void getOrganizations(boolean flag) {

		OrganizationInfo organizationInfo = getOrganizationInfo();

		if (organizationInfo == null) {
			Message message = handler.obtainMessage();
			message.what = Constants.REPORT_ORGANIZATION_ERR_MSG;
			handler.sendMessage(message);
		} else {
			Message message = handler.obtainMessage();
			if (flag) {
				message.what = Constants.REPORT_ORGANIZATION_SYNC_MSG;
			} else {
				message.what = Constants.REPORT_ORGANIZATION_MSG;
			}
			message.obj = organizationInfo;
			handler.sendMessage(message);
		}
	}

	/**
	 * Scans the pool for children of organization, giving each its parent's level plus one and
	 * appending it before recursing, so the output stays in pre-order.
	 */
	private void parserOrganizationD(ArrayList<Organization> mOrganizations_d,
			Organization organization,
			ArrayList<Organization> mOrganizations_d_1) {
		for (int i_i = 0; i_i < mOrganizations_d_1.size(); i_i++) {
			Organization organization_d_1 = mOrganizations_d_1.get(i_i);
			if (organization.getCode().equals(
					organization_d_1.getparentCode())) {
				organization_d_1.setLevel(organization.getLevel() + 1);
				mOrganizations_d.add(organization_d_1);
				parserOrganizationD(mOrganizations_d, organization_d_1,
						mOrganizations_d_1);
			}
		}
	}

	/**
	 * Appends employees whose parent is organization and recurses into child units whose
	 * isEmployee is exactly "0"; records with any other flag are neither collected nor descended
	 * through.
	 */
	private void parserOrganizationE(ArrayList<Organization> mOrganizations_i,
			Organization organization,
			ArrayList<Organization> mOrganizations_eall) {
		for (int i_i = 0; i_i < mOrganizations_eall.size(); i_i++) {
			Organization mOrganization = mOrganizations_eall.get(i_i);
			if ("1".equals(mOrganization.getIsEmployee())
					&& organization.getCode().equals(
							mOrganization.getparentCode())) {
				mOrganizations_i.add(mOrganization);
			} else if ("0".equals(mOrganization.getIsEmployee())
					&& organization.getCode().equals(
							mOrganization.getparentCode())) {
				parserOrganizationE(mOrganizations_i, mOrganization,
						mOrganizations_eall);
			}
		}
	}
}
