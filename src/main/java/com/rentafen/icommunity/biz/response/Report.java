/*
 * Serializable cohabitant report that ReportServer reads. The nested rentVO and userInfo and the
 * users list all start as non-null empty objects. Because of this, a bare Report() is usable as a
 * placeholder when a reply has no data.
 */
package com.rentafen.icommunity.biz.response;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 同住人申报；Java bean，Kotlin 调用方既用 setId() 也用 .id
 */
public class Report implements Serializable {
    private String id = "";
    private String houseName = "";
    private String createTime = "";
    // 审核：0 待审核 1 同意 2 拒绝
    private int approveResult;
    /**
     * approveTime and approveIdea have no default, so they may be null.
     */
    private String approveTime;
    private String approveIdea;
    private int userCount;
    private int rentRoom;
    private String roomArea = "";
    // 租约（租期、合同照片）
    private RentHouse rentVO = new RentHouse();
    // 申报人
    private Tenant userInfo = new Tenant();
    /**
     * Starts as a new ArrayList; getUsers returns this same list, so changes to it affect the
     * report.
     */
    private List<Tenant> users = new ArrayList<>();

    public String getId() { return id; }
    /**
     * id is the only field with a setter.
     */
    public void setId(String id) { this.id = id; }
    public String getHouseName() { return houseName; }
    public String getCreateTime() { return createTime; }
    public int getApproveResult() { return approveResult; }
    public String getApproveTime() { return approveTime; }
    public String getApproveIdea() { return approveIdea; }
    public int getUserCount() { return userCount; }
    public int getRentRoom() { return rentRoom; }
    public String getRoomArea() { return roomArea; }
    public RentHouse getRentVO() { return rentVO; }
    public Tenant getUserInfo() { return userInfo; }
    public List<Tenant> getUsers() { return users; }
}
