-- English-Vietnamese dictionary (TDAV, words upper-case) and the words asked for but missing.
CREATE TABLE tdav (
    word    VARCHAR(100) PRIMARY KEY,
    meaning TEXT
);
CREATE TABLE tdav_new (
    id           BIGSERIAL PRIMARY KEY,
    word         VARCHAR(100),
    created_date TIMESTAMP DEFAULT now()
);

-- Fixed-line telephone directory (DB): provinces with their area codes, and subscribers.
CREATE TABLE thanhpho (
    code VARCHAR(5) PRIMARY KEY,
    name VARCHAR(100)
);
INSERT INTO thanhpho (code, name) VALUES
    ('04', 'Hà Nội'), ('08', 'TP Hồ Chí Minh'), ('031', 'Hải Phòng'), ('0511', 'Đà Nẵng'),
    ('071', 'Cần Thơ');
CREATE TABLE danhba (
    ma_tinh VARCHAR(5),
    so_may  VARCHAR(10),
    ten_tb  VARCHAR(200),
    dia_chi VARCHAR(300),
    PRIMARY KEY (ma_tinh, so_may)
);

-- Exam scores (DT, DC): schools whose scores are loaded (region HN, HCM, DN or CT; cutoff
-- scores text once known), candidates' scores (number without leading zeros), and look-ups of
-- schools not loaded yet.
CREATE TABLE truong (
    code       VARCHAR(10) PRIMARY KEY,
    name       VARCHAR(200),
    khu_vuc    VARCHAR(5),
    diem_chuan TEXT
);
CREATE TABLE diemthi (
    truong      VARCHAR(10),
    khoi        VARCHAR(2),
    so_bao_danh VARCHAR(10),
    ho_ten      VARCHAR(100),
    mon1        VARCHAR(10),
    mon2        VARCHAR(10),
    mon3        VARCHAR(10),
    tong        VARCHAR(10)
);
CREATE TABLE dtqueue (
    id           BIGSERIAL PRIMARY KEY,
    user_id      VARCHAR(20),
    service_id   VARCHAR(20),
    truong       VARCHAR(10),
    so_bao_danh  VARCHAR(10),
    request_id   NUMERIC(20),
    created_date TIMESTAMP DEFAULT now()
);

-- Sample rows to try the look-ups with.
INSERT INTO tdav (word, meaning) VALUES ('LOVE', 'LOVE: (n) tinh yeu; (v) yeu, thuong');
INSERT INTO danhba VALUES ('04', '1234567', 'Tran Thi Lan', '1 Trang Tien, Ha Noi');
INSERT INTO truong VALUES ('BKA', 'Dai hoc Bach Khoa Ha Noi', 'HN', 'Khoi A: 23.5'),
    ('QHI', 'Dai hoc Cong nghe', 'HN', NULL), ('HCI', 'Dai hoc Cong nghiep TP HCM', 'HCM', NULL);
INSERT INTO diemthi VALUES ('BKA', 'A', '155', 'Nguyen Van An', '8.5', '9', '7.75', '25.25');
