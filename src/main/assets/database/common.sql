-- The area table that CommonHelper copies from assets/database/common.db and CommonManager reads:
-- the cities of a province are the rows whose code starts with the province's code (res
-- array province_code), e.g. "44" -> 440100, 440300. Table as CommonHelper.initDB declares it.
-- Build: python3 -c "import sqlite3; c = sqlite3.connect('common.db'); c.executescript(open('common.sql', encoding='utf-8').read()); c.commit()"
CREATE TABLE [AREA] ([code] NOT NULL PRIMARY KEY, [name] TEXT);
INSERT INTO AREA (code, name) VALUES
  ('110100', '北京市'),
  ('120100', '天津市'),
  ('310100', '上海市'),
  ('320100', '南京市'),
  ('320500', '苏州市'),
  ('330100', '杭州市'),
  ('330200', '宁波市'),
  ('440100', '广州市'),
  ('440300', '深圳市'),
  ('500100', '重庆市');
