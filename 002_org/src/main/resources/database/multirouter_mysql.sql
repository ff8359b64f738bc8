-- Tables of the multirouter plugin: history, conversations, read receipts, push devices and
-- settings, dings, collected and shared messages, statistics; the AnyOffice accounts of the OA login
-- ids (HrmResource.loginid, as the server plugin defines HrmResource).
CREATE TABLE IF NOT EXISTS mobileProperty (
  name VARCHAR(100) NOT NULL,
  propValue VARCHAR(4000),
  PRIMARY KEY (name)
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

CREATE TABLE IF NOT EXISTS HistoryMsgRecently (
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
  PRIMARY KEY (id),
  KEY HistoryMsgRecently_msgid (msgid)
);

CREATE TABLE IF NOT EXISTS historyMsgRecentlytemp (
  groupid VARCHAR(200),
  maxDatetime VARCHAR(30),
  minDatetime VARCHAR(30)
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

CREATE TABLE IF NOT EXISTS Social_historyMsgRecentlyRight (
  id BIGINT NOT NULL AUTO_INCREMENT,
  userId VARCHAR(100),
  msgId VARCHAR(100),
  isdel INT,
  datetime VARCHAR(30),
  groupId VARCHAR(200),
  PRIMARY KEY (id)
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

CREATE TABLE IF NOT EXISTS social_IMMsgRead (
  id BIGINT NOT NULL AUTO_INCREMENT,
  msgid VARCHAR(100),
  receiverid VARCHAR(100),
  status INT,
  userid VARCHAR(100),
  sendtime VARCHAR(30),
  PRIMARY KEY (id),
  KEY social_IMMsgRead_msgid (msgid)
);

CREATE TABLE IF NOT EXISTS ofunitemsginfo (
  uniteMsgId VARCHAR(100) NOT NULL,
  msgIds TEXT,
  PRIMARY KEY (uniteMsgId)
);

CREATE TABLE IF NOT EXISTS ofDeleteHistoryMsg (
  id BIGINT NOT NULL AUTO_INCREMENT,
  operator VARCHAR(100),
  operatorTime VARCHAR(30),
  msgid VARCHAR(100),
  msgcontent TEXT,
  operatorIP VARCHAR(100),
  fromUserId VARCHAR(100),
  targetType VARCHAR(10),
  opeartorDevice VARCHAR(100),
  PRIMARY KEY (id)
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

-- a user's push setting of a conversation (pushValue "1" = muted)
CREATE TABLE IF NOT EXISTS ofPushSetting (
  username VARCHAR(100) NOT NULL,
  targetId VARCHAR(200) NOT NULL,
  targetType VARCHAR(10) NOT NULL,
  pushValue VARCHAR(10),
  PRIMARY KEY (username, targetId, targetType)
);

CREATE TABLE IF NOT EXISTS ofpushinfo (
  devicetype VARCHAR(20) NOT NULL,
  packagename VARCHAR(200) NOT NULL,
  appKey VARCHAR(500),
  secret VARCHAR(500),
  appName VARCHAR(200),
  appId VARCHAR(200),
  PRIMARY KEY (devicetype, packagename)
);

CREATE TABLE IF NOT EXISTS ofpushinfoNEW (
  packagename VARCHAR(200),
  appName VARCHAR(200)
);

CREATE TABLE IF NOT EXISTS ofpushlog (
  id BIGINT NOT NULL AUTO_INCREMENT,
  username VARCHAR(100),
  entryStamp BIGINT,
  summary VARCHAR(255),
  PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS mobile_ding (
  id INT NOT NULL AUTO_INCREMENT,
  sendid VARCHAR(100),
  content TEXT,
  messageid VARCHAR(100),
  module VARCHAR(20),
  scopeid VARCHAR(100),
  udid VARCHAR(100),
  operate_date VARCHAR(30),
  isdel INT DEFAULT 0,
  delete_date VARCHAR(30),
  hadSend INT,
  sendTime VARCHAR(30),
  PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS mobile_dingReciver (
  id INT NOT NULL AUTO_INCREMENT,
  dingid INT,
  userid VARCHAR(100),
  confirm VARCHAR(10) DEFAULT 'false',
  confirm_date VARCHAR(30),
  isdel INT DEFAULT 0,
  PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS mobile_dingreply (
  id INT NOT NULL AUTO_INCREMENT,
  dingid INT,
  userid VARCHAR(100),
  content TEXT,
  reply_date VARCHAR(30),
  isdel INT DEFAULT 0,
  PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS ofMsgCollect (
  id BIGINT NOT NULL AUTO_INCREMENT,
  username VARCHAR(100),
  msgId VARCHAR(100),
  msgContent TEXT,
  className VARCHAR(100),
  createTime BIGINT,
  collectSource VARCHAR(100),
  PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS ofcollectmsg (
  id BIGINT NOT NULL AUTO_INCREMENT,
  fromUserId VARCHAR(100),
  targetId VARCHAR(200),
  targetType VARCHAR(10),
  groupId VARCHAR(200),
  classname VARCHAR(100),
  extra TEXT,
  imageUri VARCHAR(100),
  dateTime VARCHAR(30),
  msgid VARCHAR(100),
  msgContent TEXT,
  fullAmount TEXT,
  PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS ofshareMessageNew (
  id BIGINT NOT NULL AUTO_INCREMENT,
  userId VARCHAR(100),
  shareUserId VARCHAR(100),
  msgId VARCHAR(100),
  groupId VARCHAR(200),
  shareType VARCHAR(100),
  shareId VARCHAR(200),
  shareTime VARCHAR(30),
  targetId VARCHAR(200),
  targetType VARCHAR(10),
  shareTimes INT,
  PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS ofgrouptag (
  groupName VARCHAR(100) NOT NULL,
  username VARCHAR(200) NOT NULL,
  tagValue VARCHAR(200) NOT NULL,
  searchTagValue VARCHAR(1000),
  updateTime BIGINT,
  PRIMARY KEY (groupName, username, tagValue)
);

CREATE TABLE IF NOT EXISTS OFMSGSTATISTICDAY (
  userId VARCHAR(100),
  day VARCHAR(10),
  month VARCHAR(7),
  year VARCHAR(4),
  sendCount INT,
  receiveCount INT
);

CREATE TABLE IF NOT EXISTS OFMSGSTATISTICMONTH (
  userId VARCHAR(100),
  month VARCHAR(7),
  year VARCHAR(4),
  sendCount INT,
  receiveCount INT
);

CREATE TABLE IF NOT EXISTS OFMSGSTATISTICYEAR (
  userId VARCHAR(100),
  year VARCHAR(4),
  sendCount INT,
  receiveCount INT
);

CREATE TABLE IF NOT EXISTS OFMSGSTATISTICCHATDAY (
  userId VARCHAR(100),
  targetId VARCHAR(200),
  targetType VARCHAR(10),
  day VARCHAR(10),
  month VARCHAR(7),
  year VARCHAR(4)
);

CREATE TABLE IF NOT EXISTS OFMSGSTATISTICCHATMONTH (
  userId VARCHAR(100),
  month VARCHAR(7),
  year VARCHAR(4),
  chatCount INT,
  groupChatCount INT
);

CREATE TABLE IF NOT EXISTS OFMSGSTATISTICCHATYEAR (
  userId VARCHAR(100),
  year VARCHAR(4),
  chatCount INT,
  groupChatCount INT
);

CREATE TABLE IF NOT EXISTS OFCONVERSTATISDAY (
  userId VARCHAR(100),
  targetId VARCHAR(200),
  targetType VARCHAR(10),
  day VARCHAR(10),
  month VARCHAR(7),
  year VARCHAR(4),
  sendCount INT,
  receiveCount INT
);

CREATE TABLE IF NOT EXISTS HrmResource (
  id INT NOT NULL,
  lastname VARCHAR(200),
  messagerurl VARCHAR(1000),
  status INT,
  loginid VARCHAR(60),
  PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS uf_anyoffice_accoun (
  id INT NOT NULL AUTO_INCREMENT,
  oa_account VARCHAR(60),
  anyoffice_account VARCHAR(100),
  PRIMARY KEY (id)
);
