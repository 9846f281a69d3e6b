-- Tables of the GIS bean: object attributes (cameras) and the targets' reports.
CREATE TABLE IF NOT EXISTS _obj_attr (
    obj integer,
    attr text,
    val text
);

CREATE TABLE IF NOT EXISTS gismo_data (
    time bigint,
    userid text,
    username text,
    sessionid text,
    objid text,
    targetid text,
    targetsymbolid text,
    targetsymboldescr text,
    targetlatitude double precision,
    targetlongitude double precision,
    targetaltitude double precision,
    targetdistance double precision,
    targettype text,
    targetspeed double precision,
    targetcourse double precision,
    targeteleventid bigint,
    targetsource text,
    camerafovx double precision,
    camerafovy double precision,
    cameratiltangel double precision,
    cameraazimuthangle double precision,
    cameralatitude double precision,
    cameralongitude double precision,
    cameraheight double precision,
    cameraresolutionwidth double precision,
    cameraresolutionheight double precision,
    imagex double precision,
    imagey double precision
);
