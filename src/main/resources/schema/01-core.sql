-- Send queues: MTs stored while the network is off (MT_QUEUE), or put there by other programs
-- (MT_QUEUE, SEND_QUEUE), sent by ScanMTQueue and ScanSendQueue.
CREATE TABLE mt_queue (
    id              BIGSERIAL PRIMARY KEY,
    user_id         VARCHAR(20),
    receiver_id     VARCHAR(20),
    service_id      VARCHAR(20),
    mobile_operator VARCHAR(20),
    command_code    VARCHAR(20),
    content_type    INTEGER DEFAULT 0,
    message_type    INTEGER DEFAULT 0,
    info            TEXT,
    request_id      NUMERIC(20) DEFAULT 0,
    submit_date     TIMESTAMP DEFAULT now()
);
CREATE TABLE send_queue (LIKE mt_queue INCLUDING ALL);

-- Command codes and their owners; owners at location 2 have their traffic logged in
-- MO_PARTNER / MT_PARTNER.
CREATE TABLE prefix_owner (
    id       NUMERIC(10) PRIMARY KEY,
    username VARCHAR(50),
    location INTEGER
);
CREATE TABLE prefix (
    name     VARCHAR(20) PRIMARY KEY,
    owner_id NUMERIC(10) REFERENCES prefix_owner(id)
);
CREATE TABLE mo_partner (
    id              BIGSERIAL PRIMARY KEY,
    service_id      VARCHAR(20),
    user_id         VARCHAR(20),
    command_code    VARCHAR(20),
    mobile_operator VARCHAR(20),
    info            TEXT,
    username        VARCHAR(50),
    receive_date    TIMESTAMP DEFAULT now()
);
CREATE TABLE mt_partner (
    id              BIGSERIAL PRIMARY KEY,
    service_id      VARCHAR(20),
    user_id         VARCHAR(20),
    command_code    VARCHAR(20),
    mobile_operator VARCHAR(20),
    sub_code        VARCHAR(20),
    info            TEXT,
    content_type    INTEGER,
    username        VARCHAR(50),
    submit_date     TIMESTAMP DEFAULT now()
);
