package com.talnodex.dao;

import com.talnodex.filter.filterentity.ItemModle;

/**
 * One department (organisation unit) of the enterprise: its code and name.
 */
public class OrgModle extends ItemModle {
}
