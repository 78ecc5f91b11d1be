-- Oracle: the sequence <sequenceName>_seq for the default name default_seq
CREATE SEQUENCE default_seq_seq;
