/*
 * Serializable record of a user's tie to a house, used both for bound houses and for applications;
 * CommunityApplication keeps one of these as the current house. String fields default to empty and
 * ints default to 0, except memberType, which defaults to -1. As a result, a freshly built record
 * returns empty strings rather than null.
 */
package com.rentafen.icommunity.biz.response;

import java.io.Serializable;

/**
 * 用户房屋（绑定关系、申请记录）；Java bean，Kotlin 调用方既用 getHouseId() 也用 .houseId
 */
public class House implements Serializable {
    // 绑定关系/申请id
    private String id = "";
    /**
     * The house itself, separate from id, which names the binding or application.
     */
    private String houseId = "";
    private String houseName = "";
    private String communityId = "";
    private String communityName = "";
    private String communityImg = "";
    // 申请人照片
    private String imageUrl = "";
    private String createTime = "";
    private String userName = "";
    private String applyType = "";
    private String userType = "";
    private String lockNo = "";
    // 户主用户id
    private String propertyOwner = "";
    private String rentId = "";
    // 与户主关系（relationship_with_manager 下标），-1 无
    private int memberType = -1;
    // 审核结果：0 审核中 1 通过 2 驳回
    private int approveResultValue;
    // 实名认证：0 未认证 1 已认证
    private int isAuthentication;
    // 0 户主 1 成员
    private int userTypeValue;
    // 房屋用途：0 自住 1 出租
    private int housePurpose;
    private int modelType;
    private int applyTypeValue;

    public String getId() { return id; }
    public String getHouseId() { return houseId; }
    /**
     * Only houseId, houseName, lockNo, propertyOwner and housePurpose have setters; the other
     * fields are filled only by deserialization.
     */
    public void setHouseId(String houseId) { this.houseId = houseId; }
    public String getHouseName() { return houseName; }
    public void setHouseName(String houseName) { this.houseName = houseName; }
    public String getCommunityId() { return communityId; }
    public String getCommunityName() { return communityName; }
    public String getCommunityImg() { return communityImg; }
    public String getImageUrl() { return imageUrl; }
    public String getCreateTime() { return createTime; }
    public String getUserName() { return userName; }
    public String getApplyType() { return applyType; }
    public String getUserType() { return userType; }
    public String getLockNo() { return lockNo; }
    public void setLockNo(String lockNo) { this.lockNo = lockNo; }
    public String getPropertyOwner() { return propertyOwner; }
    public void setPropertyOwner(String propertyOwner) { this.propertyOwner = propertyOwner; }
    public String getRentId() { return rentId; }
    /**
     * Callers must check for -1 before using this value as an index.
     */
    public int getMemberType() { return memberType; }
    public int getApproveResultValue() { return approveResultValue; }
    public int getIsAuthentication() { return isAuthentication; }
    public int getUserTypeValue() { return userTypeValue; }
    public int getHousePurpose() { return housePurpose; }
    /**
     * Takes the 0/1 use code; this changes only this object, not any stored copy.
     */
    public void setHousePurpose(int housePurpose) { this.housePurpose = housePurpose; }
    public int getModelType() { return modelType; }
    public int getApplyTypeValue() { return applyTypeValue; }
}
