-- Stand-in of a host search-app table that only raw SQL reaches (DB route "hmp"), written from this project's callers.
-- Columns as SearchServiceHelper reads them: a multi-label filter entry and its default label view.
CREATE TABLE IF NOT EXISTS t_hrss_secondfilter (
    fentryid BIGINT,
    flabeldefaultviewid BIGINT
);
