/*
 * Holds the process-wide session and exposes the single Application instance statically. On start
 * it sets up the Reservoir cache and ActivityHelper, then restores the person info and current
 * house from ReservoirHelper. The token is then taken from that person info. Other code, such as
 * the token header JsonServer sends, reads the session through getInstance().
 */
package com.rentafen.icommunity.application;

import android.app.Application;

import com.anupcowkur.reservoir.Reservoir;
import com.rentafen.icommunity.biz.response.House;
import com.rentafen.icommunity.biz.response.PersonInfo;
import com.rentafen.icommunity.store.ReservoirHelper;
import com.rentafen.icommunity.util.ActivityHelper;

/**
 * 应用入口，保存当前会话（token、人员信息、当前房屋）；会话在启动时从 ReservoirHelper 恢复
 */
public class CommunityApplication extends Application {

    /**
     * Set in onCreate, so this is null until the platform has created the application.
     */
    private static CommunityApplication instance;

    private String token = "";
    private PersonInfo personInfo;
    private House currentHouse;

    public static CommunityApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Cache size is 2048 * 1024 = 2,097,152 bytes; the cache is set up before the
        // ReservoirHelper reads below.
        Reservoir.init(this, 2048 * 1024);
        ActivityHelper.INSTANCE.init(this);
        personInfo = ReservoirHelper.INSTANCE.getPersonInfo();
        // The token is read from the restored person info, not kept as a separate stored value.
        token = personInfo.getToken();
        currentHouse = ReservoirHelper.INSTANCE.getHouse();
    }

    public String getToken() {
        return token;
    }

    /**
     * Changes only the in-memory value; nothing in this class writes it back to ReservoirHelper.
     */
    public void setToken(String token) {
        this.token = token;
    }

    public PersonInfo getPersonInfo() {
        return personInfo;
    }

    public void setPersonInfo(PersonInfo personInfo) {
        this.personInfo = personInfo;
    }

    public House getCurrentHouse() {
        return currentHouse;
    }

    public void setCurrentHouse(House currentHouse) {
        this.currentHouse = currentHouse;
    }

    public String getPhone() {
        // Returns "" when no person info is set, so callers need no null check.
        return personInfo == null ? "" : personInfo.getTelphone();
    }

    public String getUserName() {
        return personInfo == null ? "" : personInfo.getRealName();
    }
}
