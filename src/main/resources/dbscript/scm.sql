-- 开票计划金额回写记录表
CREATE TABLE IF NOT EXISTS t_msbd_invplanwbrec (
    fid BIGINT NOT NULL PRIMARY KEY,
    fbizbillentity VARCHAR(100) NOT NULL,
    fsrcbillid BIGINT NOT NULL,
    fsrcentryid BIGINT NOT NULL,
    ftargetbillid BIGINT NOT NULL,
    ftargetentryid BIGINT NOT NULL,
    foptype VARCHAR(20) NOT NULL,
    fopgroup VARCHAR(20) NOT NULL,
    fdeltaamount DECIMAL(23, 10) NOT NULL,
    fcreatetime TIMESTAMP NOT NULL,
    fmodifytime TIMESTAMP NOT NULL
);
