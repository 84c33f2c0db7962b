/*
 * Callbacks by which OrgFragment hands confirmation and tree navigation to its host.
 */
package com.talnodex.filterorg;

import com.talnodex.dao.Organization;

public interface OrgSelectListener {

    void confirmSelection(boolean selfControlled);

    void openOrg(Organization currentOrg);

    void goBackToParent(Organization currentOrgItem);
}
