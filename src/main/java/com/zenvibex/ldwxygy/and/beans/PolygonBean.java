/*
 * Serializable record of one spot: text attributes, image links, the outline's points and a
 * checked flag for the list. Being Serializable is what lets it ride in an intent to
 * PolygonDetailActivity, so every field, the boundary points included, has to serialize for that
 * hand-over to work.
 */
package com.zenvibex.ldwxygy.and.beans;

import org.osmdroid.util.GeoPoint;

import java.io.Serializable;
import java.util.List;

/**
 * 图斑
 */
public class PolygonBean implements Serializable {

    /**
     * Identifier of the spot. SpotJobsTest expects "s2" for the second row of the test data.
     */
    private String id;
    /**
     * Spot number shown in the list row and on the detail screen. In the test data it begins with
     * the six-digit region and the six-digit stage, e.g. 130102 and 201906 in 130102201906001.
     */
    private String code;
    /**
     * Write-only here: no getter reads it back.
     */
    private String regionId;
    private String regionName;
    /**
     * Kept as text. The detail screen prints longitude first, then latitude.
     */
    private String longitude;
    private String latitude;
    /**
     * Text as shown, e.g. "1.55" in the map-tap test.
     */
    private String area;
    /**
     * Code of the image type; the detail screen prints imageTypeName instead.
     */
    private String imageType;
    private String imageTypeName;
    /**
     * Dates as text, e.g. 2018-11-20 before and 2019-05-28 after, as the compare labels show them.
     */
    private String timeImageBefore;
    private String timeImageAfter;
    /**
     * Scene numbers printed next to each date on the detail screen.
     */
    private String sceneNumBefore;
    private String sceneNumNow;
    private String remark;
    /**
     * Links to the before and after images. In SpotJobsTest an unreachable domJpgNow ending in
     * .jpg produces an error that names the same path ending in .jgw.
     */
    private String domJpgBefore;
    private String domJpgNow;
    private String taskType;
    /**
     * Six-digit year and month, e.g. 201906.
     */
    private String stage;
    /**
     * Outline points drawn as the highlight polygon; for spot s2 the first two are (39.626,
     * 118.181) and (39.626, 118.185).
     */
    private List<GeoPoint> boundary;
    /**
     * Marks the row the user chose; the first tap on a row sets it before any compare or detail
     * action.
     */
    private boolean checked;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    public String getRegionName() {
        return regionName;
    }

    public void setRegionName(String regionName) {
        this.regionName = regionName;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getImageType() {
        return imageType;
    }

    public void setImageType(String imageType) {
        this.imageType = imageType;
    }

    public String getImageTypeName() {
        return imageTypeName;
    }

    public void setImageTypeName(String imageTypeName) {
        this.imageTypeName = imageTypeName;
    }

    public String getTimeImageBefore() {
        return timeImageBefore;
    }

    public void setTimeImageBefore(String timeImageBefore) {
        this.timeImageBefore = timeImageBefore;
    }

    public String getTimeImageAfter() {
        return timeImageAfter;
    }

    public void setTimeImageAfter(String timeImageAfter) {
        this.timeImageAfter = timeImageAfter;
    }

    public String getSceneNumBefore() {
        return sceneNumBefore;
    }

    public void setSceneNumBefore(String sceneNumBefore) {
        this.sceneNumBefore = sceneNumBefore;
    }

    public String getSceneNumNow() {
        return sceneNumNow;
    }

    public void setSceneNumNow(String sceneNumNow) {
        this.sceneNumNow = sceneNumNow;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getDomJpgBefore() {
        return domJpgBefore;
    }

    public void setDomJpgBefore(String domJpgBefore) {
        this.domJpgBefore = domJpgBefore;
    }

    public String getDomJpgNow() {
        return domJpgNow;
    }

    public void setDomJpgNow(String domJpgNow) {
        this.domJpgNow = domJpgNow;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public String getStage() {
        return stage;
    }

    public void setStage(String stage) {
        this.stage = stage;
    }

    public List<GeoPoint> getBoundary() {
        return boundary;
    }

    public void setBoundary(List<GeoPoint> boundary) {
        this.boundary = boundary;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
