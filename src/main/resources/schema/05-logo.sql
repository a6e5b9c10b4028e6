-- Logos, pictures and settings (LOGO, LG, MP, GPRS).
-- Operator logos sent by id (LOGO maSo): OTA bitmaps.
CREATE TABLE logo (
    id          NUMERIC(10) PRIMARY KEY,
    content_ota BYTEA NOT NULL
);

-- Media groups: a group's code leads the picture codes (MP 12345 = group 12, picture 345).
CREATE TABLE media (
    code VARCHAR(10) PRIMARY KEY,
    name VARCHAR(100)
);

-- Background pictures for MP; h_align 0 left, 1 centre, 2 right; v_align 0 top, 1 middle,
-- 2 bottom; text_color 0xRRGGBB.
CREATE TABLE my_photo (
    id         NUMERIC(10) PRIMARY KEY,
    content    BYTEA NOT NULL,
    h_align    INTEGER DEFAULT 1,
    v_align    INTEGER DEFAULT 1,
    text_color INTEGER DEFAULT 0
);

-- Pictures made from user texts, fetched by the push server (textimage/ID.gif?id=...).
CREATE TABLE text_photo (
    id         BIGSERIAL PRIMARY KEY,
    receiver   VARCHAR(20),
    sender     VARCHAR(20),
    content    BYTEA NOT NULL,
    created    TIMESTAMP DEFAULT now()
);

-- Daily download counts.
CREATE TABLE media_thongke (
    stat_date    DATE DEFAULT current_date,
    command_code VARCHAR(20),
    media_type   VARCHAR(10),
    media_code   VARCHAR(10),
    counter      INTEGER DEFAULT 1,
    PRIMARY KEY (stat_date, command_code, media_type, media_code)
);
