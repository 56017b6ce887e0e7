-- Stand-in of host platform tables that only raw SQL reaches (DB route "meta"), written from this project's callers.
-- Columns as FunctionEntityService reads them: deployed apps, their names, stored entity settings.
CREATE TABLE IF NOT EXISTS t_meta_appruntime (
    fid BIGINT,
    fappid BIGINT,
    fcloudid BIGINT,
    falluserapp VARCHAR(1),
    fdeploystatus VARCHAR(1)
);

CREATE TABLE IF NOT EXISTS t_meta_appruntime_l (
    fappid BIGINT,
    flocaleid VARCHAR(16),
    fname VARCHAR(80)
);

CREATE TABLE IF NOT EXISTS t_meta_entity (
    fnumber VARCHAR(64),
    fkey VARCHAR(20),
    ftype VARCHAR(4),
    fdata VARCHAR
);
