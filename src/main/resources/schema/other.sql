-- Any other database: next_value is read from the row named after the sequence
CREATE TABLE sequence_registry (
    name VARCHAR(64) PRIMARY KEY,
    next_value BIGINT NOT NULL
);
INSERT INTO sequence_registry (name, next_value) VALUES ('default_seq', 1);
