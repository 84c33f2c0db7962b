/*
 * Builds a two-part department view from the local organization table: an ordered list of
 * departments under the parent of a root node, and a list of employees for each department. start
 * either syncs the table through OrganizationDao first or builds at once. sendResult then posts
 * the result to the Handler, or posts an error message when buildTree returns null. buildTree
 * takes the root from the signed-in user when none is given, and falls back to single-entry
 * results when the root or its parent is missing.
 */
package com.talnodex.exreport.loader;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.talnodex.exreport.dao.Organization;
import com.talnodex.exreport.dao.OrganizationNone;
import com.talnodex.exreport.dao.OrganizationResult;
import com.talnodex.exreport.db.OrganizationDao;
import com.talnodex.exreport.util.Constants;
import com.talnodex.log.Logger;
import com.talnodex.sync.SyncListener;
import com.talnodex.util.UserSession;

import java.util.ArrayList;
import java.util.List;

/**
 * 构建OrganizationResult类所需数据结构的方法封装
 * @Package com.talnodex.exreport.loader 
 * @File OrganizationTreeLoader.java 
 *
 */
public class OrganizationTreeLoader {
	private Context context;
	private Handler handler;
	private String rootCode;
	private boolean async = false;
	private OrganizationDao orgFetcher;

	public OrganizationTreeLoader(Context context, Handler handler,
			String rootCode, boolean async) {
		super();
		this.context = context;
		this.handler = handler;
		this.rootCode = rootCode;

		this.async = async;
	}

	public void start() {
		if (async) {
			orgFetcher = new OrganizationDao(context);

			orgFetcher.sync(new SyncListener() {

				@Override
				public void onSyncSuccess() {
					sendResult(async);
				}

				@Override
				public void onSyncFailure() {
					// A failed sync sends no tree at all, only the error status in arg1, and no
					// local build is attempted.
					final Message msg = handler.obtainMessage();
					msg.what = Constants.REPORT_ORGANIZATION_SYNC_MSG;
					msg.arg1 = Constants.SYNCHRONIZED_ERROR;
					handler.sendMessage(msg);
				}
			});
		} else {
			sendResult(async);
		}
	}

	public void stop() {
		// Only async mode creates orgFetcher, so only then is there anything to release.
		if (async && orgFetcher != null) {
			orgFetcher.release();
			orgFetcher = null;
		}
	}

	public OrganizationResult buildTree() {
		OrganizationDao odao = new OrganizationDao(context);
		Logger.log("org", odao.getAll().toString());
		OrganizationResult rs = null;

		// An empty root is replaced by the current user's organization code and stored in the
		// field, so later calls reuse it.
		if (rootCode == null || "".equals(rootCode)) {
			String code = UserSession.getUserCode(context);
			rootCode = odao.getCodeByUserCode(code);
		}

		// Three fallbacks follow, and each gives one department slot and one member list. If no
		// root is found, OrganizationNone fills both. If the root has no parent code or an unknown
		// parent, OrganizationNone is the department and the root is the only member.
		Organization organization = odao.getByCode(rootCode);
		if (organization == null) {
			// 找不到组织时返回空结构
			rs = buildSingleResult(new OrganizationNone(), new OrganizationNone());
		} else if (TextUtils.isEmpty(organization.getParentCode())) {
			// isEmpty()包含null判断
			rs = buildSingleResult(new OrganizationNone(), organization);
		} else {
			final Organization parent = odao.getByCode(organization.getParentCode());
			if (parent == null) {
				rs = buildSingleResult(new OrganizationNone(), organization);
			} else {
				final String parentCode = parent.getCode();
				// 设置List<Organization> organizations
				parent.setLevel(0);
				ArrayList<Organization> organizations = new ArrayList<Organization>();
				organizations.add(parent);

				ArrayList<ArrayList<Organization>> groups = new ArrayList<ArrayList<Organization>>();

				// 判断是否为组织的拥有者
				if ("1".equals(organization.getIsOwner())) {
					List<Organization> origins = odao.getAll();
					ArrayList<Organization> results = new ArrayList<Organization>();
					ArrayList<Organization> orgs = new ArrayList<Organization>();

					try {
						if (origins.size() > 0) {
							for (int i = 0; i < origins.size(); i++) {
								Organization obj = origins.get(i);

								// Splits departments (any isEmployee other than "1") into two
								// groups: direct children of the parent, set to level 1, and all
								// others, which collectDescendants searches next.
								if (!"1".equals(obj.getIsEmployee())) {
									if (parentCode.equals(obj.getParentCode())) {
										obj.setLevel(1);
										results.add(obj);
									} else {
										orgs.add(obj);
									}
								}
							}

							// Each direct child is followed by its whole subtree, so the list is
							// in depth-first order: parent P, child A, A's child A1, then child B
							// gives levels 0, 1, 2, 1.
							for (int m = 0; m < results.size(); m++) {
								Organization result = results.get(m);
								// 合并子部门的List<Organization> organizations
								organizations.add(result);
								collectDescendants(organizations, result, orgs);
							}
						}
					} catch (Exception e) {
						Logger.log("org", e.toString());
						// A failure while walking the records, such as a department with a null
						// code, returns null, which sendResult reports as
						// REPORT_ORGANIZATION_ERR_MSG.
						return null;
					}

					// 设置List<ArrayList<Organization>> groups
					for (int j = 0; j < organizations.size(); j++) {
						ArrayList<Organization> members = new ArrayList<Organization>();
						collectMembers(members, organizations.get(j), origins);
						groups.add(members);
					}
				} else {
					ArrayList<Organization> members = new ArrayList<Organization>();
					members.add(organization);
					groups.add(members);
				}

				rs = new OrganizationResult();
				rs.setOrganizations(organizations);
				rs.setGroups(groups);
			}
		}
		return rs;
	}

	private OrganizationResult buildSingleResult(Organization organization,
			Organization firstOrganization) {
		ArrayList<Organization> organizations = new ArrayList<Organization>();
		organizations.add(organization);

		ArrayList<ArrayList<Organization>> groups = new ArrayList<ArrayList<Organization>>();
		ArrayList<Organization> members = new ArrayList<Organization>();
		members.add(firstOrganization);
		groups.add(members);

		OrganizationResult rs = new OrganizationResult();
		rs.setOrganizations(organizations);
		rs.setGroups(groups);

		return rs;
	}

	// 构建组织树并发送结果
	private void sendResult(boolean isAsync) {
		OrganizationResult rs = buildTree();

		if (rs == null) {
			final Message msg = handler.obtainMessage();
			msg.what = Constants.REPORT_ORGANIZATION_ERR_MSG;
			handler.sendMessage(msg);
		} else {
			final Message msg = handler.obtainMessage();

			if (isAsync) {
				msg.what = Constants.REPORT_ORGANIZATION_SYNC_MSG;
			} else {
				msg.what = Constants.REPORT_ORGANIZATION_MSG;
			}

			msg.obj = rs;
			handler.sendMessage(msg);
		}
	}

	// 递归子部门的List<Organization> organizations
	// ArrayList<Organization> others是从上一级递归下来的
	private void collectDescendants(ArrayList<Organization> result,
			Organization node, ArrayList<Organization> others) {
		for (int i = 0; i < others.size(); i++) {
			Organization child = others.get(i);
			// Parent links must not form a cycle, because this recursion follows them with no
			// visited check.
			if (node.getCode().equals(child.getParentCode())) {
				child.setLevel(node.getLevel() + 1);
				result.add(child);
				collectDescendants(result, child, others);
			}
		}
	}

	// 设置List<ArrayList<Organization>> groups
	// List<Organization> childList是从上一级递归下来的
	private void collectMembers(ArrayList<Organization> result,
			Organization node, List<Organization> childList) {
		for (int i = 0; i < childList.size(); i++) {
			Organization child = childList.get(i);
			// Only isEmployee "0" nodes are descended into, so a department record with any other
			// value is skipped here even though collectDescendants lists it.
			if ("1".equals(child.getIsEmployee())
					&& node.getCode().equals(child.getParentCode())) {
				result.add(child);
			} else if ("0".equals(child.getIsEmployee())
					&& node.getCode().equals(child.getParentCode())) {
				collectMembers(result, child, childList);
			}
		}
	}

}
