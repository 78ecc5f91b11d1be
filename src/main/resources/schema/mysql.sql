-- MySQL / MariaDB: each ID is the key of a row inserted here
CREATE TABLE IF NOT EXISTS id_sequence_table (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    sequence_name VARCHAR(64) NOT NULL,
    stub CHAR(1) NOT NULL
);
