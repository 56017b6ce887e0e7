-- Table of the preset base-data upgrade (001_kd) that only raw SQL reaches, on DB route "hmp".
-- Columns as BaseDataOriStatusUpgradeService reads them: the standard data of one upgrade as JSON.
CREATE TABLE IF NOT EXISTS T_HBSS_ORIUPCOMPDATA (
    FID BIGINT NOT NULL PRIMARY KEY,
    FJSONDATA CLOB
);
