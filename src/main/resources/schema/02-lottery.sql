-- Lottery companies: open_days lists the weekdays of their draws, "2".."7" and "CN" (Sunday)
-- joined by "-". XSTD is the northern draw (every day).
CREATE TABLE lottery_company (
    code      VARCHAR(10) PRIMARY KEY,
    name      VARCHAR(100) NOT NULL,
    open_days VARCHAR(20) NOT NULL
);
INSERT INTO lottery_company (code, name, open_days) VALUES
    ('XSTD', 'Miền Bắc', '2-3-4-5-6-7-CN'),
    ('XSHCM', 'TP Hồ Chí Minh', '2-7'),
    ('XSDT', 'Đồng Tháp', '2'),
    ('XSCM', 'Cà Mau', '2'),
    ('XSBTR', 'Bến Tre', '3'),
    ('XSVT', 'Vũng Tàu', '3'),
    ('XSBL', 'Bạc Liêu', '3'),
    ('XSDN', 'Đồng Nai', '4'),
    ('XSCT', 'Cần Thơ', '4'),
    ('XSST', 'Sóc Trăng', '4'),
    ('XSTN', 'Tây Ninh', '5'),
    ('XSAG', 'An Giang', '5'),
    ('XSBTH', 'Bình Thuận', '5'),
    ('XSVL', 'Vĩnh Long', '6'),
    ('XSBD', 'Bình Dương', '6'),
    ('XSTV', 'Trà Vinh', '6'),
    ('XSLA', 'Long An', '7'),
    ('XSBP', 'Bình Phước', '7'),
    ('XSHG', 'Hậu Giang', '7'),
    ('XSTG', 'Tiền Giang', 'CN'),
    ('XSKG', 'Kiên Giang', 'CN'),
    ('XSDL', 'Đà Lạt', 'CN'),
    ('XSTTH', 'Thừa Thiên Huế', '2'),
    ('XSPY', 'Phú Yên', '2'),
    ('XSDLK', 'Đắk Lắk', '3'),
    ('XSQNM', 'Quảng Nam', '3'),
    ('XSDNG', 'Đà Nẵng', '4-7'),
    ('XSKH', 'Khánh Hòa', '4-CN'),
    ('XSBDH', 'Bình Định', '5'),
    ('XSQT', 'Quảng Trị', '5'),
    ('XSQB', 'Quảng Bình', '5'),
    ('XSGL', 'Gia Lai', '6'),
    ('XSNT', 'Ninh Thuận', '6'),
    ('XSQNG', 'Quảng Ngãi', '7'),
    ('XSDNO', 'Đắk Nông', '7'),
    ('XSKT', 'Kon Tum', 'CN');

-- Results of one draw; each prize holds its numbers joined by "-". The northern draw (XSTD) has
-- DB and G1..G7, the others DB and G1..G8.
CREATE TABLE lottery_result (
    id        BIGSERIAL PRIMARY KEY,
    code      VARCHAR(10) NOT NULL,
    open_date DATE NOT NULL,
    db        VARCHAR(20),
    g1        VARCHAR(20),
    g2        VARCHAR(40),
    g3        VARCHAR(80),
    g4        VARCHAR(80),
    g5        VARCHAR(80),
    g6        VARCHAR(40),
    g7        VARCHAR(40),
    g8        VARCHAR(10),
    UNIQUE (code, open_date)
);

-- Requests waiting (CHO) for the next result of a code, sent and deleted by the evening push.
CREATE TABLE lottery_queue (
    id           BIGSERIAL PRIMARY KEY,
    user_id      VARCHAR(20),
    service_id   VARCHAR(20),
    code         VARCHAR(10),
    command_code VARCHAR(20),
    request_id   NUMERIC(20) DEFAULT 0,
    submit_date  TIMESTAMP DEFAULT now()
);

-- Subscriptions (DK): reg_counter results still to send of reg_code; status 0 is stopped.
CREATE TABLE dk (
    id              BIGSERIAL PRIMARY KEY,
    service_number  VARCHAR(20),
    mobile_number   VARCHAR(20),
    command_code    VARCHAR(20),
    reg_code        VARCHAR(10),
    mobile_operator VARCHAR(20),
    reg_counter     INTEGER DEFAULT 0,
    status          INTEGER DEFAULT 1,
    reg_date        TIMESTAMP DEFAULT now(),
    last_send_date  TIMESTAMP
);

-- Daily statistics of the partner logs: MO/MT counts of a day per service number and command
-- code, and per operator.
CREATE TABLE thongke_daily (
    stat_date    DATE,
    service_id   VARCHAR(20),
    command_code VARCHAR(20),
    mo_count     INTEGER,
    mt_count     INTEGER
);
CREATE TABLE thongke_telco (
    stat_date       DATE,
    mobile_operator VARCHAR(20),
    mo_count        INTEGER,
    mt_count        INTEGER
);
