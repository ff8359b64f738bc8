-- Tables of the stand-in host: properties, users, groups and the audit log, with the columns that the
-- maker's server build adds and the plugins' SQL reads.
CREATE TABLE IF NOT EXISTS ofProperty (
  name VARCHAR(100) NOT NULL,
  propValue TEXT NOT NULL,
  PRIMARY KEY (name)
);

CREATE TABLE IF NOT EXISTS ofUser (
  username VARCHAR(64) NOT NULL,
  plainPassword VARCHAR(64),
  name VARCHAR(100),
  email VARCHAR(100),
  creationDate CHAR(15),
  modificationDate CHAR(15),
  searchname VARCHAR(1000),
  isTurnover CHAR(1) DEFAULT '0',
  PRIMARY KEY (username)
);

CREATE TABLE IF NOT EXISTS ofUserProp (
  username VARCHAR(64) NOT NULL,
  name VARCHAR(100) NOT NULL,
  propValue TEXT NOT NULL,
  PRIMARY KEY (username, name)
);

CREATE TABLE IF NOT EXISTS ofGroup (
  groupName VARCHAR(50) NOT NULL,
  description VARCHAR(255),
  createUser VARCHAR(64),
  createTime VARCHAR(20),
  groupType VARCHAR(10),
  isTop VARCHAR(10),
  secretGroupType VARCHAR(10),
  groupIconUrl VARCHAR(1000),
  deleteGroup VARCHAR(10),
  searchGroupName VARCHAR(1000),
  PRIMARY KEY (groupName)
);

CREATE TABLE IF NOT EXISTS ofGroupProp (
  groupName VARCHAR(50) NOT NULL,
  name VARCHAR(100) NOT NULL,
  propValue TEXT NOT NULL,
  PRIMARY KEY (groupName, name)
);

CREATE TABLE IF NOT EXISTS ofGroupUser (
  groupName VARCHAR(50) NOT NULL,
  username VARCHAR(100) NOT NULL,
  administrator TINYINT NOT NULL,
  isdel CHAR(1),
  PRIMARY KEY (groupName, username, administrator)
);

CREATE TABLE IF NOT EXISTS ofSecurityAuditLog (
  msgID BIGINT NOT NULL AUTO_INCREMENT,
  username VARCHAR(64) NOT NULL,
  entryStamp BIGINT NOT NULL,
  summary VARCHAR(255) NOT NULL,
  node VARCHAR(255) NOT NULL,
  details TEXT,
  PRIMARY KEY (msgID)
);
