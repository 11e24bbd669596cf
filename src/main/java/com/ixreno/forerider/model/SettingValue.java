/*
 * Holds one controller's settings as plain fields with getters and setters. Java serialization
 * stores the whole object through CustomUtil.saveBluetoothData and reads it back through
 * getBluetoothData, so the field names and types make up the stored format. The constructor fills
 * all nine level limits, so a new instance never has an empty map.
 */
package com.ixreno.forerider.model;

import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * The controller settings of one device. A new instance holds usable defaults (a 36 V bike with
 * five assist levels), so values a settings file leaves out keep them. Saved per device name by
 * CustomUtil.saveBluetoothData.
 */
public class SettingValue implements Serializable {

    /**
     * Kept fixed so that a saved object still reads back after fields are added. Deserializing
     * runs neither this class's constructor nor its field initializers, so a field added later
     * comes back as 0 or null, not as the default written here. If a field's type changes, reading
     * fails, and getBluetoothData then logs the error and returns null.
     */
    private static final long serialVersionUID = 1L;

    /** Default limits of assist levels 1..9, in percent. */
    private static final int[] DEFAULT_LEVEL_LIMITS = {20, 40, 60, 80, 100, 100, 100, 100, 100};

    /** Frame format: 0 = 0x3a frames, 1 = 'F' frames, 2 = 0x55 frames, 4 = BF frames */
    private int contorllerProtocolType = 0;
    /** Current assist level, 0..totalPasLevels */
    private int pasLevels = 1;
    /** 0 off, 1 on */
    private int lightStatus = 0;
    private int walkMode = 0;
    /** 0 km, 1 miles */
    private int unit = 0;
    /** Index 0..7 into the wheel sizes 16..28 inch; 5 is 26 inch */
    private int wheelDiameter = 5;
    /** km/h, 10..41 */
    private int speedLimit = 25;
    /** Index into the magnet counts, below 16 */
    private int speedSensorMagnets = 0;
    /** A, never 0 */
    private double currentLimit = 15.0;
    /** 0..3 */
    private int startupAcceleration = 1;
    /** Full-charge voltage */
    private double batteryVoltage100 = 42.0;
    /** Empty voltage, below the full one */
    private double batteryVoltage0 = 31.5;
    /** Assist level 1..9 to percent; BluetoothData reads all nine keys */
    private LinkedHashMap<Integer, Integer> levelLimitHashMap = new LinkedHashMap<Integer, Integer>();
    /** Never 0 */
    private int pedalSensorMagnets = 12;
    /** 0/1 */
    private int pedalPulseDutyCycle = 0;
    private int startAfterMagnets = 2;
    /** 0/1 */
    private int throttleLimitedByPASLevels = 0;
    /** 0/1 */
    private int throttleMaxSpeed = 0;
    /** Ah */
    private double batteryCapacity = 10.0;
    /** 1..9 */
    private int totalPasLevels = 5;
    /** 0 limits speed, 1 limits current */
    private int pasType = 0;

    /**
     * Puts keys 1..9 in ascending order, so iterating the LinkedHashMap goes from the lowest level
     * up. For example, level 3 takes index 2 and gets 60 percent.
     */
    public SettingValue() {
        for (int level = 1; level <= DEFAULT_LEVEL_LIMITS.length; level++) {
            levelLimitHashMap.put(level, DEFAULT_LEVEL_LIMITS[level - 1]);
        }
    }

    public int getContorllerProtocolType() {
        return contorllerProtocolType;
    }

    /**
     * Like every setter in this class, it stores the value without a check, so the ranges noted on
     * the fields hold only if callers keep them.
     */
    public void setContorllerProtocolType(int contorllerProtocolType) {
        this.contorllerProtocolType = contorllerProtocolType;
    }

    public int getPasLevels() {
        return pasLevels;
    }

    public void setPasLevels(int pasLevels) {
        this.pasLevels = pasLevels;
    }

    public int getLightStatus() {
        return lightStatus;
    }

    public void setLightStatus(int lightStatus) {
        this.lightStatus = lightStatus;
    }

    public void setWalkMode(int walkMode) {
        this.walkMode = walkMode;
    }

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public int getWheelDiameter() {
        return wheelDiameter;
    }

    public void setWheelDiameter(int wheelDiameter) {
        this.wheelDiameter = wheelDiameter;
    }

    public int getSpeedLimit() {
        return speedLimit;
    }

    public void setSpeedLimit(int speedLimit) {
        this.speedLimit = speedLimit;
    }

    public int getSpeedSensorMagnets() {
        return speedSensorMagnets;
    }

    public void setSpeedSensorMagnets(int speedSensorMagnets) {
        this.speedSensorMagnets = speedSensorMagnets;
    }

    public double getCurrentLimit() {
        return currentLimit;
    }

    public void setCurrentLimit(double currentLimit) {
        this.currentLimit = currentLimit;
    }

    public int getStartupAcceleration() {
        return startupAcceleration;
    }

    public void setStartupAcceleration(int startupAcceleration) {
        this.startupAcceleration = startupAcceleration;
    }

    public double getBatteryVoltage100() {
        return batteryVoltage100;
    }

    public void setBatteryVoltage100(double batteryVoltage100) {
        this.batteryVoltage100 = batteryVoltage100;
    }

    public double getBatteryVoltage0() {
        return batteryVoltage0;
    }

    /**
     * Nothing keeps this below batteryVoltage100. With the defaults the span is 42.0 - 31.5 = 10.5
     * V.
     */
    public void setBatteryVoltage0(double batteryVoltage0) {
        this.batteryVoltage0 = batteryVoltage0;
    }

    /**
     * Returns the map itself, not a copy, so a caller's put changes these settings directly, and
     * the next saveBluetoothData saves that change.
     */
    public LinkedHashMap<Integer, Integer> getLevelLimitHashMap() {
        return levelLimitHashMap;
    }

    /**
     * Keeps the map passed in as it is, so it needs all nine levels. CommonUtil.array2Map builds
     * such a map and gives 100 to each level its array does not cover.
     */
    public void setLevelLimitHashMap(LinkedHashMap<Integer, Integer> levelLimitHashMap) {
        this.levelLimitHashMap = levelLimitHashMap;
    }

    public int getPedalSensorMagnets() {
        return pedalSensorMagnets;
    }

    public void setPedalSensorMagnets(int pedalSensorMagnets) {
        this.pedalSensorMagnets = pedalSensorMagnets;
    }

    public int getPedalPulseDutyCycle() {
        return pedalPulseDutyCycle;
    }

    public void setPedalPulseDutyCycle(int pedalPulseDutyCycle) {
        this.pedalPulseDutyCycle = pedalPulseDutyCycle;
    }

    public int getStartAfterMagnets() {
        return startAfterMagnets;
    }

    public void setStartAfterMagnets(int startAfterMagnets) {
        this.startAfterMagnets = startAfterMagnets;
    }

    public int getThrottleLimitedByPASLevels() {
        return throttleLimitedByPASLevels;
    }

    public void setThrottleLimitedByPASLevels(int throttleLimitedByPASLevels) {
        this.throttleLimitedByPASLevels = throttleLimitedByPASLevels;
    }

    public int getThrottleMaxSpeed() {
        return throttleMaxSpeed;
    }

    public void setThrottleMaxSpeed(int throttleMaxSpeed) {
        this.throttleMaxSpeed = throttleMaxSpeed;
    }

    public double getBatteryCapacity() {
        return batteryCapacity;
    }

    public void setBatteryCapacity(double batteryCapacity) {
        this.batteryCapacity = batteryCapacity;
    }

    public int getTotalPasLevels() {
        return totalPasLevels;
    }

    /**
     * Lowering the total does not pull pasLevels down, so the current level can end up above the
     * new total until a caller resets it.
     */
    public void setTotalPasLevels(int totalPasLevels) {
        this.totalPasLevels = totalPasLevels;
    }

    public int getPasType() {
        return pasType;
    }

    public void setPasType(int pasType) {
        this.pasType = pasType;
    }
}
