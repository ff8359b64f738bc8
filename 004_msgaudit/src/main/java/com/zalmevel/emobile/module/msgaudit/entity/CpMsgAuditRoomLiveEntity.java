/*
 * Plain data holder for a group chat counted as live, keyed by corpId and roomId, with openRoomId
 * and an int isExternal flag; each getter returns its field as stored and each setter overwrites
 * it without checks.
 */
package com.zalmevel.emobile.module.msgaudit.entity;

import com.zalmevel.emobile.api.entity.BaseEntity;

/**
 * 存活的群聊
 */
public class CpMsgAuditRoomLiveEntity extends BaseEntity {

	private static final long serialVersionUID = -4664596999568124510L;

    /**
     * 企业ID
     */
    private String corpId;

    /**
     * 群聊ID
     */
    private String roomId;

    /**
     * 外部群有id，内部群为空
     */
    private String openRoomId;

    /**
     * 是否为外部群
     */
    private int isExternal;

    public String getCorpId() {
        return corpId;
    }

    public void setCorpId(String corpId) {
        this.corpId = corpId;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getOpenRoomId() {
        return openRoomId;
    }

    public void setOpenRoomId(String openRoomId) {
        this.openRoomId = openRoomId;
    }

    /**
     * The flag is an int, not a boolean, so it defaults to 0 and takes any value a caller sets.
     */
    public int getIsExternal() {
        return isExternal;
    }

    public void setIsExternal(int isExternal) {
        this.isExternal = isExternal;
    }
}
