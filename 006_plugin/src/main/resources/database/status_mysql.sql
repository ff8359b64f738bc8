-- Tables of the status plugin.

-- The server's UDID (row rongAppUDIDNew): the suffix of every user name, "<id>|<udid>". StatusUtils reads it;
-- a new 6-character one is stored when there is none.
CREATE TABLE IF NOT EXISTS mobileProperty (
  name VARCHAR(100) NOT NULL,
  propValue VARCHAR(4000),
  PRIMARY KEY (name)
);

INSERT IGNORE INTO mobileProperty (name, propValue) VALUES ('rongAppUDIDNew', LEFT(MD5(RAND()), 6));

-- Robots (RobotDbUtil): user ids that the status queries report online; written by the server plugin's
-- updateRobot, one row per robot id.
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
