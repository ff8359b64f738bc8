/*
 * Joins one room entity to one member entity, along with the time the member joined, holding both
 * as object references rather than ids.
 */
package com.zalmevel.emobile.module.msgaudit.entity;

import com.zalmevel.emobile.api.entity.BaseEntity;

import java.util.Date;

public class CpMsgAuditRoomMemberEntity extends BaseEntity {

	private static final long serialVersionUID = -994492957805289009L;

    private CpMsgAuditRoomEntity room;

    private CpMsgAuditMemberEntity member;

    private Date joinTime;

    public CpMsgAuditRoomEntity getRoom() {
        return room;
    }

    public void setRoom(CpMsgAuditRoomEntity room) {
        this.room = room;
    }

    public CpMsgAuditMemberEntity getMember() {
        return member;
    }

    public void setMember(CpMsgAuditMemberEntity member) {
        this.member = member;
    }

    /**
     * Returns the stored Date itself, so a caller who mutates it also changes this entity.
     */
    public Date getJoinTime() {
        return joinTime;
    }

    public void setJoinTime(Date joinTime) {
        this.joinTime = joinTime;
    }
}
