/*
 * Holds one DingTalk user as plain fields with getters and setters, plus an open list of extra
 * name/value attributes. Wrapper types such as Boolean and Long stay null when never set, so
 * callers can tell a missing value from false or zero. The maps and the department array are kept
 * as the very objects the caller passes in, without copying. A later change made through either
 * reference is therefore seen by the other.
 */
package com.zalmevel.sdk.dingtalk.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * DingTalk user, as DdUserGsonAdapter reads and writes it.
 */
public class DdUser implements Serializable {

    private String userId;

    private String name;

    /**
     * Like the other Boolean fields, this is null until set, which is distinct from an explicit
     * false.
     */
    private Boolean active;

    /**
     * Each Long key maps to a single Long value. Putting the same key twice keeps only the last
     * value, as with any Map.
     */
    private Map<Long,Long> orderInDepts;

    private Map<Long,String> positionInDepts;

    private Boolean isAdmin;

    private Boolean isBoss;

    private String unionid;

    private Map<Long,Boolean> isLeaderInDepts;

    private Boolean isHide;

    /**
     * The setter stores this array as given and the getter returns the same array. Writing
     * department[0] through either reference changes this user, and entries may be null because
     * the element type is Long.
     */
    private Long[] department;

    private String position;

    private Boolean exclusiveAccount;

    private String exclusiveAccountType;

    private String exclusiveMobile;

    private String loginId;

    private String initPassword;

    private String outerExclusiveCorpid;

    private String outerExclusiveUserid;

    private String mobile;

    private String tel;

    private String workPlace;

    private String remark;

    private String email;

    private String orgEmail;

    private String avatar;

    private String jobnumber;

    private String managerUserid;

    private Boolean isSenior;

    /**
     * Final and created empty, so getExtAttrs never returns null. A user with no extra attributes
     * has an empty list, and the list travels with serialization because ArrayList and Attr are
     * both Serializable.
     */
    private final List<Attr> extAttrs = new ArrayList<Attr>();

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public Map<Long,Long> getOrderInDepts() {
        return orderInDepts;
    }

    public void setOrderInDepts(Map<Long,Long> orderInDepts) {
        this.orderInDepts = orderInDepts;
    }

    public Map<Long,String> getPositionInDepts() {
        return positionInDepts;
    }

    public void setIsAdmin(Boolean isAdmin) {
        this.isAdmin = isAdmin;
    }

    public void setIsBoss(Boolean isBoss) {
        this.isBoss = isBoss;
    }

    public void setUnionid(String unionid) {
        this.unionid = unionid;
    }

    public void setIsLeaderInDepts(Map<Long,Boolean> isLeaderInDepts) {
        this.isLeaderInDepts = isLeaderInDepts;
    }

    public Boolean getIsHide() {
        return isHide;
    }

    public void setIsHide(Boolean isHide) {
        this.isHide = isHide;
    }

    public Long[] getDepartment() {
        return department;
    }

    public void setDepartment(Long[] department) {
        this.department = department;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public Boolean getExclusiveAccount() {
        return exclusiveAccount;
    }

    public void setExclusiveAccount(Boolean exclusiveAccount) {
        this.exclusiveAccount = exclusiveAccount;
    }

    public String getExclusiveAccountType() {
        return exclusiveAccountType;
    }

    public String getExclusiveMobile() {
        return exclusiveMobile;
    }

    public String getLoginId() {
        return loginId;
    }

    public String getInitPassword() {
        return initPassword;
    }

    public String getOuterExclusiveCorpid() {
        return outerExclusiveCorpid;
    }

    public String getOuterExclusiveUserid() {
        return outerExclusiveUserid;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getWorkPlace() {
        return workPlace;
    }

    public void setWorkPlace(String workPlace) {
        this.workPlace = workPlace;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getOrgEmail() {
        return orgEmail;
    }

    public void setOrgEmail(String orgEmail) {
        this.orgEmail = orgEmail;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getJobnumber() {
        return jobnumber;
    }

    public void setJobnumber(String jobnumber) {
        this.jobnumber = jobnumber;
    }

    public String getManagerUserid() {
        return managerUserid;
    }

    public void setManagerUserid(String managerUserid) {
        this.managerUserid = managerUserid;
    }

    public Boolean getIsSenior() {
        return isSenior;
    }

    public void setIsSenior(Boolean isSenior) {
        this.isSenior = isSenior;
    }

    /**
     * Returns the live list rather than a copy, so adding to it or clearing it changes this user
     * directly.
     */
    public List<Attr> getExtAttrs() {
        return extAttrs;
    }

    /**
     * Appends a new Attr at the end without checking for an existing name. Calling
     * addExtAttr("level", "1") and then addExtAttr("level", "2") leaves two entries, in that
     * order.
     */
    public void addExtAttr(String name, String value) {
        extAttrs.add(new Attr(name, value));
    }

    /**
     * One extended attribute of the user.
     */
    public static class Attr implements Serializable {

        private final String name;

        private final String value;

        /**
         * Both fields are final and assigned only here, so an Attr never changes after it is
         * built. A null name or value is stored as given.
         */
        public Attr(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }
}
