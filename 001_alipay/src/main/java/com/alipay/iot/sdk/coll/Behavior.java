/*
 * Mutable holder of string fields that describe one user behavior record, plus a map of extra
 * parameters. Collection.writeSpm hands a whole instance to a native method. getExtParamPairs
 * turns the extra-parameter map into the Pair array form that the collection layer uses elsewhere.
 */
package com.alipay.iot.sdk.coll;

import android.util.Log;

import java.util.Map;

/**
 * Plain bean with no validation; any field may be left null, and every value, times included, is
 * held as a string that the caller has to format.
 */
public class Behavior {
  private String  bizType;
  private String  userId;
  private String  actionId;
  private String  appId;
  private String  spmId;
  private String  userCaseId;
  private String  abtestInfo;
  private String  refer;
  private String  pageStartTime;
  private String  xpath;
  private String  entityId;
  private String  pageStayTime;
  private String  pageId;
  private String  lastViewId;
  private String  viewId;
  private String  trackId;
  private String  trackToken;
  /**
   * setExtParams stores the caller's map reference, so later changes to that map show up in
   * getExtParams and getExtParamPairs.
   */
  private Map<String,String> extParams;
    public String getBizType() {
        return bizType;
    }
    public void setBizType(String bizType) {
        this.bizType = bizType;
    }
    public String getUserId() {
        return userId;
    }
    public void setUserId(String userId) {
        this.userId = userId;
    }
    public String getActionId() {
        return actionId;
    }
    public void setActionId(String actionId) {
        this.actionId = actionId;
    }
    public String getAppId() {
        return appId;
    }
    public void setAppId(String appId) {
        this.appId = appId;
    }
    public String getSpmId() {
        return spmId;
    }
    public void setSpmId(String spmId) {
        this.spmId = spmId;
    }
    public String getUserCaseId() {
        return userCaseId;
    }
    public void setUserCaseId(String userCaseId) {
        this.userCaseId = userCaseId;
    }
    public String getAbtestInfo() {
        return abtestInfo;
    }
    public void setAbtestInfo(String abtestInfo) {
        this.abtestInfo = abtestInfo;
    }
    public String getRefer() {
        return refer;
    }
    public void setRefer(String refer) {
        this.refer = refer;
    }
    public String getPageStartTime() {
        return pageStartTime;
    }
    public void setPageStartTime(String pageStartTime) {
        this.pageStartTime = pageStartTime;
    }
    public String getXpath() {
        return xpath;
    }
    public void setXpath(String xpath) {
        this.xpath = xpath;
    }
    public String getEntityId() {
        return entityId;
    }
    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }
    public String getPageStayTime() {
        return pageStayTime;
    }
    public void setPageStayTime(String pageStayTime) {
        this.pageStayTime = pageStayTime;
    }
    public String getPageId() {
        return pageId;
    }
    public void setPageId(String pageId) {
        this.pageId = pageId;
    }
    public String getLastViewId() {
        return lastViewId;
    }
    public void setLastViewId(String lastViewId) {
        this.lastViewId = lastViewId;
    }
    public String getViewId() {
        return viewId;
    }
    public void setViewId(String viewId) {
        this.viewId = viewId;
    }
    public String getTrackId() {
        return trackId;
    }
    public void setTrackId(String trackId) {
        this.trackId = trackId;
    }
    public String getTrackToken() {
        return trackToken;
    }
    public void setTrackToken(String trackToken) {
        this.trackToken = trackToken;
    }
    public Map<String, String> getExtParams() {
        return extParams;
    }
    public void setExtParams(Map<String, String> extParams) {
        this.extParams = extParams;
    }
    /**
     * Returns null, not an empty array, for a null or empty map; otherwise it returns one Pair per
     * entry in the map's iteration order, so {"a":"1","b":"2"} gives an array of length 2.
     */
    public Pair[] getExtParamPairs(){
        if(extParams!=null && !extParams.isEmpty()){
            // The array is sized from size() before iterating, so the map must not change while
            // the loop runs.
            int len = extParams.size();
            Pair[] extParamPairs = new Pair[len];
            int i = 0 ;
            for(Map.Entry<String, String> entry:extParams.entrySet()){
                Pair pair = new Pair();
                pair.key = entry.getKey();
                pair.value = entry.getValue();
                extParamPairs[i ++] = pair;
                // Writes every key and value to the log at error level, once per entry.
                Log.e("sdk_client", " extParamPairs key : " + pair.key + " extParamPairs value: " + pair.value);
            }
            return extParamPairs;
        }
        return null ;
    }
}
