/*
 * Holds a paged request keyed by a corp id, with an optional list of user IDs. cpCorpId is the
 * only field that validation requires.
 */
package com.zalmevel.emobile.module.msgaudit.vo;

import com.zalmevel.emobile.api.vaildator.group.AddGroup;
import com.zalmevel.emobile.api.vaildator.group.UpdateGroup;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.List;

import javax.validation.constraints.NotBlank;

public class CpMsgAuditRoomVo implements Serializable {

    /**
     * Checked in both the add and update groups, so any validated request must carry a non-blank
     * corp id.
     */
    @ApiModelProperty(name = "cpCorpId", dataType = "String", value = "企业cpCorpId")
    @NotBlank(message = "cpCorpId不能为空", groups = {AddGroup.class, UpdateGroup.class})
    private String cpCorpId;

    /**
     * Has no constraint and may be null or empty. The setter keeps the caller's list itself, and
     * the getter returns that same list, so later changes made by either side are shared.
     */
    @ApiModelProperty(name = "userIdList", dataType = "java.util.List", value = "用户ID列表")
    private List<String> userIdList;

    @ApiModelProperty(name = "pageNum", dataType = "Long", value = "页码", example = "1")
    private Long pageNum;

    @ApiModelProperty(name = "pageSize", dataType = "Long", value = "每一页条数", example = "10")
    private Long pageSize;

    public String getCpCorpId() {
        return cpCorpId;
    }

    public void setCpCorpId(String cpCorpId) {
        this.cpCorpId = cpCorpId;
    }

    public List<String> getUserIdList() {
        return userIdList;
    }

    public void setUserIdList(List<String> userIdList) {
        this.userIdList = userIdList;
    }

    public Long getPageNum() {
        return pageNum;
    }

    public void setPageNum(Long pageNum) {
        this.pageNum = pageNum;
    }

    public Long getPageSize() {
        return pageSize;
    }

    public void setPageSize(Long pageSize) {
        this.pageSize = pageSize;
    }
}
