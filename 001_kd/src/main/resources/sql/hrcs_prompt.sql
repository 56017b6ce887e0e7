-- Tables of the prompt upgrade (001_kd) that only raw SQL reaches, on DB route "hmp".
-- Columns as UpdatePromptHelper reads and updates them.
CREATE TABLE IF NOT EXISTS t_hrcs_prompt (
    fid BIGINT NOT NULL PRIMARY KEY,
    fselectcontent VARCHAR(1) DEFAULT '0'
);

CREATE TABLE IF NOT EXISTS t_hrcs_promptcontent (
    fid BIGINT NOT NULL PRIMARY KEY,
    fpromptid BIGINT,
    fsyscontent VARCHAR(4000),
    fpromptcontent VARCHAR(4000),
    fcontenttext VARCHAR(4000)
);
