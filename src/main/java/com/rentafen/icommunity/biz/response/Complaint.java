/*
 * Read-only complaint record that is Serializable, so it can be passed whole. Fields start as
 * empty strings, or "0" for dealStatus. Only getters are exposed, so values can only be filled in
 * by reflection-based deserialization or by Java serialization, not by callers.
 */
package com.rentafen.icommunity.biz.response;

import java.io.Serializable;

/**
 * 投诉记录；Kotlin 调用方用 getXxx() 读取
 */
public class Complaint implements Serializable {
    /**
     * Defaults to empty rather than null, so an unset field reads as "".
     */
    private String id = "";
    // 投诉类型、投诉内容（名称）
    private String type = "";
    private String descType = "";
    private String complainDescription = "";
    private String createTime = "";
    private String checkTime = "";
    private String result = "";
    // 证据照片地址，无则 ""
    private String proof1 = "";
    private String proof2 = "";
    private String proof3 = "";
    // 处理状态，数字文本
    private String dealStatus = "0";

    public String getId() { return id; }
    public String getType() { return type; }
    public String getDescType() { return descType; }
    public String getComplainDescription() { return complainDescription; }
    public String getCreateTime() { return createTime; }
    public String getCheckTime() { return checkTime; }
    public String getResult() { return result; }
    public String getProof1() { return proof1; }
    public String getProof2() { return proof2; }
    public String getProof3() { return proof3; }
    public String getDealStatus() { return dealStatus; }
}
