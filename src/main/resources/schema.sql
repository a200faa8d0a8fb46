-- Tables the map server reads. Make a database with: sqlite3 my.db < src/main/resources/schema.sql
-- The grid the blobs are indexed by: cell index = column << 16 | row, top is the smaller y.
CREATE TABLE grid_config (left REAL, top REAL, right REAL, bottom REAL, rows INTEGER, cols INTEGER);
-- Geometry of each grid cell: per layer an int layer id and int byte size, then groups of
-- (short group size, models of one object: long id, byte provider, byte type, short size, data).
CREATE TABLE blob (grid_id INTEGER, blob_id INTEGER);
CREATE TABLE blob_content (id INTEGER PRIMARY KEY, blob BLOB);
-- Cells of land, as closed ranges of cell indexes.
CREATE TABLE land_range (from_grid_id INTEGER, to_grid_id INTEGER);
-- Reverse geocoding: the JSON object of each stored object (id, provider).
CREATE TABLE document (id INTEGER, provider INTEGER, content_id INTEGER);
CREATE TABLE document_content (id INTEGER PRIMARY KEY, content TEXT);
-- Labels database (DATABASE_LABELCOORDS): one table a zoom, grid_blobs<zoom>, cell blobs as above.
CREATE TABLE grid_blobs15 (grid_id INTEGER PRIMARY KEY, blob BLOB);
