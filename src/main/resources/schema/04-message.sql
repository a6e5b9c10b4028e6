-- Messages and fortunes: stored texts by code and options (TC, DN, LH, VUI, ATM, TAU, HELP, NS,
-- NS2, NSA, NS2N, TEN, TEN2, TEN2N, TUOI, TUOI2, SDT, DD, DL), daily texts (TG, VANG, BAY ...),
-- and the help already sent to each number.
CREATE TABLE message (
    id       BIGSERIAL PRIMARY KEY,
    code     VARCHAR(20) NOT NULL,
    option1  VARCHAR(50),
    option2  VARCHAR(50),
    option3  VARCHAR(50),
    info1    TEXT,
    info2    TEXT,
    info3    TEXT,
    seq_num  INTEGER DEFAULT 0
);
CREATE INDEX message_code ON message (code, option1, option2);

CREATE TABLE service_daily (
    id         BIGSERIAL PRIMARY KEY,
    code       VARCHAR(20) NOT NULL,
    region     VARCHAR(20),
    city       VARCHAR(20),
    info_date  DATE NOT NULL,
    info       TEXT,
    info2      TEXT
);
CREATE INDEX service_daily_code ON service_daily (code, info_date);

CREATE TABLE mobile_log (
    mobile        VARCHAR(20) PRIMARY KEY,
    service_code  TEXT,
    last_update   TIMESTAMP DEFAULT now()
);
