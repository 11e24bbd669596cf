/*
 * Maps one row of the ORMLite "device" table to a plain bean, with a generated integer id and text
 * fields for the saved login and the distance counters. It is Serializable so a whole device can
 * be serialized, and the no-argument constructor lets ORMLite build an instance when it reads a
 * row.
 */
package com.ixreno.forerider.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A bike display known to the app, kept by its advertised name. Trips and the odometer are
 * kilometres as text, read back with Double.valueOf, so they start at "0".
 */
@DatabaseTable(tableName = "device")
public class Device implements Serializable {

    /**
     * A fixed version, so serialized devices stay readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Assigned by the database when the row is created; 0 until then.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String name;
    @DatabaseField
    private String address;
    /**
     * Starts empty, not null.
     */
    @DatabaseField
    private String password = "";
    /**
     * false on a new device.
     */
    @DatabaseField
    private boolean remember;
    /**
     * Empty until a connection time is set; DevicesAdapter shows it as the second line of a device
     * row.
     */
    @DatabaseField
    private String lastLinkTime = "";
    @DatabaseField
    private String tripA = "0";
    @DatabaseField
    private String tripB = "0";
    @DatabaseField
    private String ODO = "0";

    public Device() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isRemember() {
        return remember;
    }

    public void setRemember(boolean remember) {
        this.remember = remember;
    }

    public String getLastLinkTime() {
        return lastLinkTime;
    }

    public void setLastLinkTime(String lastLinkTime) {
        this.lastLinkTime = lastLinkTime;
    }

    public String getTripA() {
        return tripA;
    }

    public void setTripA(String tripA) {
        this.tripA = tripA;
    }

    public String getTripB() {
        return tripB;
    }

    public void setTripB(String tripB) {
        this.tripB = tripB;
    }

    public String getODO() {
        return ODO;
    }

    public void setODO(String ODO) {
        this.ODO = ODO;
    }
}
