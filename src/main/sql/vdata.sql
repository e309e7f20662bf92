-- The school server's tables that p012 reads (database vdata).
CREATE TABLE IF NOT EXISTS subject (
    name VARCHAR(64) NOT NULL
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS serverid (
    name VARCHAR(255) NOT NULL,
    src VARCHAR(255) NOT NULL,
    packagename VARCHAR(255) NOT NULL,
    versionCode INT NOT NULL,
    subject VARCHAR(64)
) DEFAULT CHARSET = utf8mb4;
