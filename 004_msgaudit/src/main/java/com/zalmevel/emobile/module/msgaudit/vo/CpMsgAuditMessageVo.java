/*
 * Holds a paged request for one session: roomId names the session, and pageNum and pageSize choose
 * the page.
 */
package com.zalmevel.emobile.module.msgaudit.vo;

import com.zalmevel.emobile.api.vaildator.group.AddGroup;
import com.zalmevel.emobile.api.vaildator.group.UpdateGroup;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;

public class CpMsgAuditMessageVo implements Serializable {

    private static final long serialVersionUID = -1475757844730900677L;

    /**
     * Required in both the add and update groups, so either check rejects a null, empty or
     * whitespace-only roomId.
     */
    @ApiModelProperty(name = "roomId", dataType = "String", value = "会话ID")
    @NotBlank(message = "roomId不能为空", groups = {AddGroup.class, UpdateGroup.class})
    private String roomId;

    /**
     * Neither paging field has a default or a constraint, so both stay null unless the request
     * sets them. The documented examples ask for page 1 with 10 rows.
     */
    @ApiModelProperty(name = "pageNum", dataType = "Long", value = "页码", example = "1")
    private Long pageNum;

    @ApiModelProperty(name = "pageSize", dataType = "Long", value = "每一页条数", example = "10")
    private Long pageSize;

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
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
