-- Tables of the licence count (002_cert) that only raw SQL reaches, on DB route "hmp".
-- Columns as HRCertDBUtils, HRCertManager and HRUsedCertNumWarnDataSource read and write them.
CREATE TABLE IF NOT EXISTS t_hbss_certinfo (
    fgroupid BIGINT NOT NULL PRIMARY KEY,
    fusedcount INT DEFAULT 0,
    fusedcountstring VARCHAR(512),
    fpctstring VARCHAR(4000),
    fcalclass VARCHAR(1024),
    fmodifytime TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_hbss_certhistoryinfo (
    fid BIGINT NOT NULL PRIMARY KEY,
    fcreatorid BIGINT,
    fcreatetime TIMESTAMP,
    fmodifierid BIGINT,
    fmodifytime TIMESTAMP,
    fgroupid BIGINT,
    fusedcount INT DEFAULT 0,
    fusedcountstring VARCHAR(512)
);
