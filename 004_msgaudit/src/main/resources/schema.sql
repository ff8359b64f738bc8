CREATE TABLE IF NOT EXISTS cp_msgaudit_key (
    id VARCHAR(32) NOT NULL PRIMARY KEY,
    corp_id VARCHAR(64) NOT NULL,
    version INT NOT NULL,
    remark VARCHAR(255),
    status INT,
    private_key TEXT,
    public_key TEXT
);
