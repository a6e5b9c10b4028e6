-- Football: championships, teams, matches, standings, tips, TV schedule, help texts, questions
-- left for a manual answer, and the subscriptions (WAIT: results pushed while matches run;
-- LTD: the daily schedule).
CREATE TABLE football_champion (
    code1     VARCHAR(20) PRIMARY KEY,
    code_sms  VARCHAR(20) NOT NULL,
    code_ext  VARCHAR(100),            -- aliases, comma separated
    name      VARCHAR(200),
    round     INTEGER DEFAULT 1,       -- current round
    season_id INTEGER DEFAULT 1
);
CREATE TABLE football_team (
    code     VARCHAR(20) PRIMARY KEY,
    code_sms VARCHAR(20) NOT NULL,
    code_ext VARCHAR(100),
    name     VARCHAR(200)
);
-- status: 0 not started, 1 first half, 2 half time, 3 second half, 4 extra time, 6 penalties,
-- 7 interrupted, 5 ended, 8 postponed
CREATE TABLE football_match (
    id                BIGSERIAL PRIMARY KEY,
    champion_code     VARCHAR(20) REFERENCES football_champion(code1),
    round             INTEGER DEFAULT 1,
    season_id         INTEGER DEFAULT 1,
    first_team_code   VARCHAR(20) REFERENCES football_team(code),
    second_team_code  VARCHAR(20) REFERENCES football_team(code),
    first_team_goals  INTEGER DEFAULT 0,
    second_team_goals INTEGER DEFAULT 0,
    match_date        TIMESTAMP NOT NULL,
    status            INTEGER DEFAULT 0,
    channel           VARCHAR(100),    -- TV channel
    ratio             VARCHAR(100),    -- odds
    lineup            TEXT,
    report            TEXT,            -- live report
    comment           TEXT             -- expert opinion
);
CREATE TABLE football_standing (
    champion_code VARCHAR(20),
    season_id     INTEGER,
    team_code     VARCHAR(20),
    played        INTEGER,
    won           INTEGER,
    drawn         INTEGER,
    lost          INTEGER,
    goals_for     INTEGER,
    goals_against INTEGER,
    points        INTEGER,
    PRIMARY KEY (champion_code, season_id, team_code)
);
-- tip_type: TIP (best match of the day), G (special match), TAI / XIU (over / under),
-- LC (by team or championship code)
CREATE TABLE football_tip (
    id       BIGSERIAL PRIMARY KEY,
    tip_type VARCHAR(10) NOT NULL,
    code     VARCHAR(20),
    info     TEXT NOT NULL,
    tip_date DATE DEFAULT current_date
);
CREATE TABLE football_tv (
    id        BIGSERIAL PRIMARY KEY,
    show_time TIMESTAMP NOT NULL,
    channel   VARCHAR(100),
    title     VARCHAR(200)
);
CREATE TABLE football_help (
    code VARCHAR(20) PRIMARY KEY,
    info TEXT
);
INSERT INTO football_help VALUES ('BD_CHO',
 'Tin nhan sai ma! KQ bong da: BET MaGiai gui 8285, vd: BET ANHA. Nhan KQ ca vong dau: BET CHO MaGiai gui 8785. Cac giai trong 24h: BET 24H gui 8285');
CREATE TABLE football_question (
    id             BIGSERIAL PRIMARY KEY,
    mobile_number  VARCHAR(20),
    service_number VARCHAR(20),
    command_code   VARCHAR(20),
    info           TEXT,
    note           TEXT,
    receive_date   TIMESTAMP DEFAULT now()
);
-- reg_type: 1 championship, 2 club; status 1 active, 0 paused
CREATE TABLE wait (
    id             BIGSERIAL PRIMARY KEY,
    service_number VARCHAR(20),
    mobile_number  VARCHAR(20),
    command_code   VARCHAR(20),
    reg_code       VARCHAR(20),
    reg_type       INTEGER,
    reg_counter    INTEGER DEFAULT 0,
    status         INTEGER DEFAULT 1,
    reg_date       TIMESTAMP DEFAULT now()
);
CREATE TABLE ltd (
    id             BIGSERIAL PRIMARY KEY,
    service_number VARCHAR(20),
    mobile_number  VARCHAR(20),
    command_code   VARCHAR(20),
    reg_code       VARCHAR(20),
    counter        INTEGER DEFAULT 0,
    reg_date       TIMESTAMP DEFAULT now()
);
