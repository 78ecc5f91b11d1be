-- Any other database: each ID is next_value of the row named after the sequence, which is then advanced
CREATE TABLE sequence_registry (
    name VARCHAR(64) PRIMARY KEY,
    next_value BIGINT NOT NULL
);
INSERT INTO sequence_registry (name, next_value) VALUES ('default_seq', 1);
