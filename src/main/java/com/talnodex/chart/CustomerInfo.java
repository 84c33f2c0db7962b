/*
 * Holds one customer's map-point data as filled in by CustomerDao: name, address, type, status,
 * position, herd counts and dictionary texts. Equality and hash use only code, so two objects with
 * the same code count as equal in sets and maps, whatever their other fields hold.
 */
package com.talnodex.chart;

/**
 * 客户地图标识点信息
 */
public class CustomerInfo {
	
	/**
	 * Identity key: equals and hashCode compare nothing else.
	 */
	private String code;
	/**
	 * 名称
	 */
	private String name;
	/**
	 * 地址
	 */
	private String address;
	/**
	 * 客户类型
	 */
	private String type;
	/**
	 * 个人客户状态
	 */
	private String customerStatus;
	/**
	 * 经纬度
	 */
	private double longitude,latitude;
	/**
	 * 母猪（下线）存栏
	 */
	private int sowAmount;
	/**
	 * 生猪存栏
	 */
	private int fatAmount;
	/**
	 * 销售门店数量
	 */
	private int saleCount;
	/**
	 * 是否有唯一销售渠道
	 */
	private String uniqueSale;
	/**
	 * 资金能力
	 */
	private String fundAbility;
    
	public void setSaleCount(int saleCount) {
		this.saleCount = saleCount;
	}

	public void setUniqueSale(String uniqueSale) {
		this.uniqueSale = uniqueSale;
	}

	public void setFundAbility(String fundAbility) {
		this.fundAbility = fundAbility;
	}

	/**
	 * Matches equals, because both depend only on code.
	 */
	@Override
	public int hashCode() {
		return code.hashCode();
	}
	@Override
	public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || !(o instanceof CustomerInfo)) {
            return false;
        }
        // A subclass instance with the same code is also equal, since the check is instanceof and
        // not an exact class match.
        return code.equals(((CustomerInfo) o).getCode());
    }
	
	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public int getSowAmount() {
		return sowAmount;
	}
	public void setSowAmount(int sowAmount) {
		this.sowAmount = sowAmount;
	}
	public int getFatAmount() {
		return fatAmount;
	}
	public void setFatAmount(int fatAmount) {
		this.fatAmount = fatAmount;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}

	public void setCustomerStatus(String customerStatus) {
		this.customerStatus = customerStatus;
	}
	
}
