-- Schema of the stand-in backend (H2, MODE=MSSQLServer): every table that the app reads or writes.
-- Text columns are NOT NULL DEFAULT '' (the app reads "" where the real server sends nothing).

-- company, plots, users, rights
create table wygs (wygsbh varchar(20) primary key, mc varchar(100) not null default '');
create table plot (plotbh varchar(20) primary key, plotmc varchar(100) not null default '',
  province varchar(50) not null default '', city varchar(50) not null default '', area varchar(50) not null default '',
  sqjgbh varchar(20) not null default '', wygsbh varchar(20) not null default '');
create table gsuser (id int identity primary key, wygsbh varchar(20) not null default '', bh varchar(20) not null default '',
  province varchar(50) not null default '', city varchar(50) not null default '', area varchar(50) not null default '',
  loginkey varchar(50) not null default '', name varchar(50) not null default '');
create table zgda (id int identity primary key, plotbh varchar(20) not null default '', bh varchar(20) not null default '',
  loginkey varchar(50) not null default '', name varchar(50) not null default '', zw varchar(50) not null default '',
  phone varchar(50) not null default '', bz varchar(200) not null default '', photo varchar(100) not null default '');
create table zgqx (id int identity primary key, plotbh varchar(20) not null default '', loginbh varchar(20) not null default '',
  mkbh varchar(10) not null default '', mc varchar(50) not null default '', rbmc varchar(50) not null default '',
  icon varchar(50) not null default '', rn varchar(1) not null default '0', re varchar(1) not null default '0',
  rd varchar(1) not null default '0', rt varchar(1) not null default '0', rs varchar(1) not null default '0');
create table sysver (ver varchar(20) not null default '');
create table syszd (id int identity primary key, plotbh varchar(20) not null default '', rbbh int not null default 0,
  mc varchar(100) not null default '');
create table adtf (id int identity primary key, adbh varchar(20) not null default '', fj varchar(100) not null default '',
  url varchar(200) not null default '', plotbh varchar(20) not null default '');

-- directories
create table webmsg (id int identity primary key, plotbh varchar(20) not null default '', fsbh varchar(20) not null default '',
  jsbh varchar(20) not null default '', info varchar(2000) not null default '', rq timestamp(0) not null default current_timestamp,
  flagv int not null default 0, flagd int not null default 0, loginrb varchar(5) not null default '');
create table phonebook (id int identity primary key, plotbh varchar(20) not null default '', mc varchar(100) not null default '',
  phone varchar(50) not null default '', mobile varchar(50) not null default '', email varchar(100) not null default '',
  qq varchar(50) not null default '', address varchar(200) not null default '', web varchar(200) not null default '');
create table ywda (id int identity primary key, plotbh varchar(20) not null default '', bh varchar(20) not null default '',
  name varchar(50) not null default '', zw varchar(50) not null default '', phone varchar(50) not null default '',
  bz varchar(200) not null default '', photo varchar(100) not null default '');

-- repair orders, complaints, service requests, repair jobs
create table bxdg (id int identity primary key, plotbh varchar(20) not null default '', bh varchar(30) not null default '',
  bxdw varchar(50) not null default '', bxinfo varchar(2000) not null default '', rq date, rqzd timestamp(0),
  loginbh varchar(20) not null default '', manzd varchar(50) not null default '',
  mansl varchar(50) not null default '', slbz varchar(500) not null default '', mancl varchar(50) not null default '');
create table tsdg (id int identity primary key, plotbh varchar(20) not null default '', bh varchar(30) not null default '',
  tsdw varchar(50) not null default '', tsdx varchar(50) not null default '', tsinfo varchar(2000) not null default '', rq date, rqzd timestamp(0),
  loginbh varchar(20) not null default '', manzd varchar(50) not null default '',
  mansl varchar(50) not null default '', slbz varchar(500) not null default '', mancl varchar(50) not null default '');
create table fwsq (id int identity primary key, plotbh varchar(20) not null default '', bh varchar(30) not null default '',
  sqdw varchar(50) not null default '', sqinfo varchar(2000) not null default '', rq date, rqzd timestamp(0),
  loginbh varchar(20) not null default '', manzd varchar(50) not null default '',
  mansl varchar(50) not null default '', slbz varchar(500) not null default '');
create table wxdg (id int identity primary key, plotbh varchar(20) not null default '', bh varchar(30) not null default '',
  wxdw varchar(50) not null default '', bxdbh varchar(30) not null default '', wxinfo varchar(2000) not null default '',
  jes decimal(12,2) not null default 0, manwx varchar(50) not null default '', rq date, rqzd date,
  loginbh varchar(20) not null default '', manzd varchar(50) not null default '', manjz varchar(50) not null default '');

-- payment and purchase orders, fee notices, item storage
create table fkdg (id int identity primary key, plotbh varchar(20) not null default '', bh varchar(30) not null default '',
  xm varchar(100) not null default '', jes decimal(12,2) not null default 0, skdw varchar(100) not null default '',
  bz varchar(500) not null default '', mansp varchar(50) not null default '', manzd varchar(50) not null default '',
  loginbh varchar(20) not null default '', rqzd date, spjg varchar(20) not null default '', spbz varchar(500) not null default '');
create table cgdg (id int identity primary key, plotbh varchar(20) not null default '', bh varchar(30) not null default '',
  gsmc varchar(100) not null default '', cginfo varchar(2000) not null default '', jes decimal(12,2) not null default 0,
  bz varchar(500) not null default '', mansp varchar(50) not null default '', manzd varchar(50) not null default '',
  loginbh varchar(20) not null default '', rqzd date, spjg varchar(20) not null default '', spbz varchar(500) not null default '');
create table sfdg (id int identity primary key, plotbh varchar(20) not null default '', bh varchar(30) not null default '',
  khbh varchar(50) not null default '', name varchar(50) not null default '', sfrb varchar(50) not null default '',
  rqstart varchar(20) not null default '', rqend varchar(20) not null default '', sl decimal(12,2) not null default 0,
  dj decimal(12,2) not null default 0, jes decimal(12,2) not null default 0, mzs decimal(12,2) not null default 0,
  ysdbh varchar(30) not null default '', rqzd date, manzd varchar(50) not null default '', loginbh varchar(20) not null default '',
  manjz varchar(50) not null default '');
create table sfdj (sfrb varchar(50) primary key, dj decimal(12,2) not null default 0);
create table storage (id int identity primary key, plotbh varchar(20) not null default '', bh varchar(30) not null default '',
  cfdw varchar(100) not null default '', jsdw varchar(50) not null default '', jsxm varchar(50) not null default '',
  mc varchar(200) not null default '', phone varchar(50) not null default '', rqzd date,
  manzd varchar(50) not null default '', loginbh varchar(20) not null default '', manqj varchar(50) not null default '');

-- forum, notices, polls, news
create table post (id int identity primary key, pid int not null default 0, plotbh varchar(20) not null default '',
  sqjgbh varchar(20) not null default '', title varchar(200) not null default '', message varchar(4000) not null default '',
  zy varchar(200) not null default '', fj varchar(100) not null default '', manzd varchar(50) not null default '',
  loginbh varchar(20) not null default '', rqzd timestamp(0));
create table tzgg (id int identity primary key, plotbh varchar(20) not null default '', sqjgbh varchar(20) not null default '',
  title varchar(200) not null default '', info varchar(4000) not null default '', fj varchar(100) not null default '',
  flagzy varchar(5) not null default '否', fbdw varchar(100) not null default '', rqzd timestamp(0));
create table vote (id int identity primary key, plotbh varchar(20) not null default '', bh varchar(30) not null default '',
  title varchar(200) not null default '', info varchar(4000) not null default '', fj varchar(100) not null default '',
  fbdw varchar(100) not null default '', rqzd timestamp(0), xzxm varchar(2000) not null default '', xzsl int not null default 1);
create table votejg (id int identity primary key, plotbh varchar(20) not null default '', bh varchar(30) not null default '',
  xzxm varchar(2000) not null default '', loginbh varchar(20) not null default '', rqzd timestamp(0));
create table xxsq (id int identity primary key, plotbh varchar(20) not null default '', sqjgbh varchar(20) not null default '',
  title varchar(200) not null default '', zy varchar(200) not null default '', message varchar(4000) not null default '',
  fj varchar(100) not null default '', manzd varchar(50) not null default '', loginbh varchar(20) not null default '', rqzd timestamp(0));

-- parcels, houses, parking
create table mail (id int identity primary key, plotbh varchar(20) not null default '', bh varchar(30) not null default '',
  rb varchar(50) not null default '', jsdw varchar(50) not null default '', jsxm varchar(50) not null default '',
  serial varchar(50) not null default '', fjdz varchar(200) not null default '', kddw varchar(50) not null default '',
  manqj varchar(50) not null default '', mansp varchar(50) not null default '', rqzd date,
  manzd varchar(50) not null default '', loginbh varchar(20) not null default '');
create table house (id int identity primary key, plotbh varchar(20) not null default '', bh varchar(50) not null default '',
  name varchar(50) not null default '', phone varchar(50) not null default '', building varchar(20) not null default '',
  unit varchar(20) not null default '', floor varchar(20) not null default '', hx varchar(50) not null default '',
  mzs decimal(12,2) not null default 0, sx varchar(20) not null default '', zt varchar(20) not null default '',
  fzr varchar(50) not null default '');
create table cwda (id int identity primary key, plotbh varchar(20) not null default '', bh varchar(50) not null default '',
  yzbh varchar(50) not null default '', name varchar(50) not null default '', phone varchar(50) not null default '',
  cpzbh varchar(50) not null default '', crzbh varchar(50) not null default '', address varchar(200) not null default '',
  sx varchar(20) not null default '');

-- inspections, visitors, duty log, temporary residents, renovation
create table sb (id int identity primary key, plotbh varchar(20) not null default '', sbbh varchar(50) not null default '',
  sbmc varchar(100) not null default '');
create table sbxc (id int identity primary key, plotbh varchar(20) not null default '', bh varchar(30) not null default '',
  sbbh varchar(50) not null default '', sbmc varchar(100) not null default '', sj varchar(20) not null default '',
  xcinfo varchar(2000) not null default '', clinfo varchar(2000) not null default '', rq date, rqzd varchar(10) not null default '',
  manzd varchar(50) not null default '', loginbh varchar(20) not null default '');
create table visitor (id int identity primary key, plotbh varchar(20) not null default '', bh varchar(30) not null default '',
  fkdx varchar(50) not null default '', fkdw varchar(50) not null default '', rs varchar(10) not null default '',
  zjbh varchar(50) not null default '', cpzh varchar(50) not null default '', crzh varchar(50) not null default '',
  rqzd varchar(19) not null default '', manzd varchar(50) not null default '', loginbh varchar(20) not null default '',
  manout varchar(50) not null default '');
create table zbdj (id int identity primary key, plotbh varchar(20) not null default '', bh varchar(30) not null default '',
  sj varchar(20) not null default '', zbinfo varchar(2000) not null default '', clinfo varchar(2000) not null default '',
  rq date, rqzd varchar(10) not null default '', manzd varchar(50) not null default '', loginbh varchar(20) not null default '');
create table zsrk (id int identity primary key, plotbh varchar(20) not null default '', name varchar(50) not null default '',
  sex varchar(5) not null default '', born varchar(10) not null default '', phone varchar(50) not null default '',
  sfzh varchar(30) not null default '', address varchar(200) not null default '', yzbh varchar(50) not null default '',
  rqstart varchar(10) not null default '', rqend varchar(10) not null default '', rq date, rqzd varchar(10) not null default '',
  manzd varchar(50) not null default '', loginbh varchar(20) not null default '');
create table zxdg (id int identity primary key, plotbh varchar(20) not null default '', phone varchar(50) not null default '',
  zxgs varchar(100) not null default '', xkzh varchar(50) not null default '', zxht varchar(5) not null default '',
  zxtz varchar(5) not null default '', rqstart varchar(20) not null default '', zxinfo varchar(2000) not null default '',
  manzd varchar(50) not null default '', loginbh varchar(20) not null default '', rqzd timestamp(0));
