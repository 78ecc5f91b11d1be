-- PostgreSQL: the sequence <sequenceName>_seq for the default name default_seq
CREATE SEQUENCE IF NOT EXISTS default_seq_seq;
