-- Tables of the group plugin. ofgrouptag, social_IMConversation, social_IMRecentConver, HistoryMsg,
-- Social_historyMsgRight and OFPUSHDEVICE are the multirouter plugin's tables as well, mobileProperty
-- the server's (ServerInfo): each is created here only when missing, with the same definition.

CREATE TABLE IF NOT EXISTS mobile_rongGroupNotice (
  id BIGINT NOT NULL AUTO_INCREMENT,
  targetid VARCHAR(100),
  content TEXT,
  sendid VARCHAR(200),
  operate_date VARCHAR(30),
  PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS ofgroupInvitationInfo (
  inviter VARCHAR(200),
  userId VARCHAR(200),
  groupId VARCHAR(100),
  status VARCHAR(10),
  createDate VARCHAR(20),
  needProcess VARCHAR(200)
);

CREATE TABLE IF NOT EXISTS ofgrouptag (
  groupName VARCHAR(100) NOT NULL,
  username VARCHAR(200) NOT NULL,
  tagValue VARCHAR(200) NOT NULL,
  searchTagValue VARCHAR(1000),
  updateTime BIGINT,
  PRIMARY KEY (groupName, username, tagValue)
);

CREATE TABLE IF NOT EXISTS social_IMConversation (
  userid VARCHAR(100),
  targetid VARCHAR(200),
  targettype VARCHAR(10),
  targetname VARCHAR(500),
  lasttime BIGINT,
  isopenfire INT,
  msgcontent TEXT,
  msgid VARCHAR(100),
  sendid VARCHAR(100),
  KEY social_IMConversation_target (targetid)
);

CREATE TABLE IF NOT EXISTS social_IMRecentConver (
  userid VARCHAR(100),
  targetid VARCHAR(200),
  targettype VARCHAR(10),
  targetname VARCHAR(500),
  istop INT,
  isdel INT,
  unreadcount INT,
  updatetime BIGINT,
  sendid VARCHAR(100),
  msgid VARCHAR(100),
  msgcontent TEXT,
  lasttime VARCHAR(20),
  objectname VARCHAR(100),
  content TEXT,
  sharetypename VARCHAR(100),
  sharetype VARCHAR(100),
  isAt VARCHAR(10),
  KEY social_IMRecentConver_user (userid, targetid),
  KEY social_IMRecentConver_target (targetid)
);

CREATE TABLE IF NOT EXISTS HistoryMsg (
  id BIGINT NOT NULL AUTO_INCREMENT,
  msgid VARCHAR(100),
  fromUserId VARCHAR(100),
  targetId VARCHAR(200),
  targetType INT,
  GroupId VARCHAR(200),
  classname VARCHAR(100),
  msgContent TEXT,
  extra TEXT,
  type VARCHAR(50),
  imageUri VARCHAR(100),
  dateTime VARCHAR(30),
  fullAmount TEXT,
  updatetime VARCHAR(30),
  isdel INT,
  PRIMARY KEY (id),
  KEY HistoryMsg_msgid (msgid),
  KEY HistoryMsg_GroupId (GroupId, dateTime)
);

CREATE TABLE IF NOT EXISTS Social_historyMsgRight (
  id BIGINT NOT NULL AUTO_INCREMENT,
  userId VARCHAR(100),
  msgId VARCHAR(100),
  isdel INT,
  datetime VARCHAR(30),
  PRIMARY KEY (id),
  KEY Social_historyMsgRight_msgId (msgId, userId)
);

CREATE TABLE IF NOT EXISTS OFPUSHDEVICE (
  pushid BIGINT NOT NULL AUTO_INCREMENT,
  userid VARCHAR(100),
  devicetype VARCHAR(20),
  token VARCHAR(500),
  pushStatus VARCHAR(10),
  language VARCHAR(20),
  pushKitDeviceToken VARCHAR(500),
  mobileVersion VARCHAR(20),
  packageName VARCHAR(200),
  userType VARCHAR(20),
  PRIMARY KEY (pushid),
  KEY OFPUSHDEVICE_userid (userid)
);

CREATE TABLE IF NOT EXISTS mobileProperty (
  name VARCHAR(100) NOT NULL,
  propValue VARCHAR(4000),
  PRIMARY KEY (name)
);
