/*
 * Carries the fields of a message-audit key request and turns them into a CpMsgAuditKeyEntity via
 * toEntity. The validation group the caller checks against decides which fields must be present:
 * updates need id, while additions need the corp id and the version.
 */
package com.zalmevel.emobile.module.msgaudit.vo;

import com.zalmevel.emobile.api.vaildator.group.AddGroup;
import com.zalmevel.emobile.api.vaildator.group.UpdateGroup;
import com.zalmevel.emobile.module.msgaudit.entity.CpMsgAuditKeyEntity;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

public class CpMsgAuditKeyVo implements Serializable {

    private static final long serialVersionUID = -8742282723506756536L;

    /**
     * Only checked under UpdateGroup, so an add request may leave it null, and toEntity then
     * passes that null on to the entity.
     */
    @ApiModelProperty(name = "id", dataType = "String", value = "ID")
    @NotBlank(message = "ID不能为空", groups = {UpdateGroup.class})
    private String id;

    @ApiModelProperty(name = "cp_corp_id", dataType = "String", value = "企业corpId")
    @NotBlank(message = "cp_corp_id不能为空", groups = {AddGroup.class})
    private String cp_corp_id;

    @ApiModelProperty(name = "version", dataType = "Integer", value = "版本号")
    @NotNull(message = "版本号不能为空", groups = {AddGroup.class})
    private Integer version;

    @ApiModelProperty(name = "remark", dataType = "String", value = "备注")
    private String remark;

    /**
     * Starts at 1, the documented enabled value, so a request that never sets status still
     * produces an enabled key. The only documented values are 1 and 3.
     */
    @ApiModelProperty(name = "status", dataType = "Integer", allowableValues = "1,3", value = "状态：1-启用（默认）、3-禁用")
    private Integer status = 1;

    public String getCp_corp_id() {
        return cp_corp_id;
    }

    public void setCp_corp_id(String cp_corp_id) {
        this.cp_corp_id = cp_corp_id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }
    /**
     * Builds a new entity on each call by copying the five fields one to one and renaming
     * cp_corp_id to corpId. Nothing is checked here, so validation has to run before this.
     */
    public CpMsgAuditKeyEntity toEntity() {
        final CpMsgAuditKeyEntity key = new CpMsgAuditKeyEntity();
        key.setId(this.getId());
        key.setCorpId(this.getCp_corp_id());
        key.setVersion(this.getVersion());
        key.setRemark(this.getRemark());
        key.setStatus(this.getStatus());
        return key;
    }
}
