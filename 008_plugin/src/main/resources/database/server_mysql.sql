-- Tables of the server plugin's own SQL. mobileProperty holds the server's UDID (ServerInfo); HrmResource
-- is the HR table that the user sync reads (status above 3 = departed); ofturnover records the groups a
-- departed user left. The push, ding and conversation tables are also written by the multirouter plugin,
-- ofRobot (robots that updateRobot writes) is the status plugin's too: each is created only when missing,
-- with the same definition.
CREATE TABLE IF NOT EXISTS mobileProperty (
  name VARCHAR(100) NOT NULL,
  propValue VARCHAR(4000),
  PRIMARY KEY (name)
);

CREATE TABLE IF NOT EXISTS HrmResource (
  id INT NOT NULL,
  lastname VARCHAR(200),
  messagerurl VARCHAR(1000),
  status INT,
  loginid VARCHAR(60),
  PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS ofturnover (
  userid VARCHAR(64) NOT NULL,
  groupid VARCHAR(50),
  isUserAdmn INT,
  isUserMngr INT,
  requestIp VARCHAR(64),
  opTime BIGINT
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

CREATE TABLE IF NOT EXISTS ofRobot (
  id VARCHAR(64) NOT NULL,
  userId VARCHAR(64) NOT NULL,
  user_type VARCHAR(16),
  iscallbackforgroup VARCHAR(16),
  callback_url VARCHAR(1000),
  token VARCHAR(255),
  secret VARCHAR(64),
  msg_type VARCHAR(16),
  create_chat VARCHAR(16),
  PRIMARY KEY (id)
);
