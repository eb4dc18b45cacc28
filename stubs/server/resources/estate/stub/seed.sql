-- Seed data of the stand-in backend: a company, two plots, their staff with passwords and rights,
-- the app version, and the rows that screens without an add form only list.
insert into wygs (wygsbh, mc) values ('GS01', '安居物业公司');
insert into plot (plotbh, plotmc, province, city, area, sqjgbh, wygsbh) values
  ('P001', '阳光花园', '江苏省', '南京市', '鼓楼区', 'SQ01', 'GS01'),
  ('P002', '翠湖小区', '江苏省', '南京市', '玄武区', 'SQ01', 'GS01');
insert into gsuser (wygsbh, bh, province, city, area, loginkey, name) values ('GS01', 'g001', '江苏省', '南京市', '', '123', '赵经理');
insert into sysver (ver) values ('2.04');

insert into zgda (plotbh, bh, loginkey, name, zw, phone, bz, photo) values
  ('P001', 'z001', '123', '张三', '经理', '13900000001', '', 'z001.png'),
  ('P001', 'z002', '123', '李四', '主管', '13900000002', '', ''),
  ('P001', 'z003', '123', '王五', '维修工', '13900000003', '', ''),
  ('P002', 'z101', '123', '孙七', '经理', '13900000101', '', '');

-- rights: z001 holds every module with every right; z002 approves payment and purchase orders
insert into zgqx (plotbh, loginbh, mkbh, mc, rbmc, icon, rn, re, rd, rt, rs) values
  ('P001', 'z001', '1', '房产档案', '档案管理', 'house.png', '1', '1', '1', '1', '0'),
  ('P001', 'z001', '2', '车位档案', '档案管理', 'cwda.png', '1', '1', '1', '1', '0'),
  ('P001', 'z001', '4', '付款单', '财务管理', 'fkdg.png', '1', '1', '1', '1', '0'),
  ('P001', 'z001', '5', '报修管理', '客户服务', 'bxdg.png', '1', '1', '1', '1', '0'),
  ('P001', 'z001', '6', '投诉建议', '客户服务', 'tsdg.png', '1', '1', '1', '1', '0'),
  ('P001', 'z001', '9', '维修登记', '客户服务', 'wxdg.png', '1', '1', '1', '1', '0'),
  ('P001', 'z001', '12', '访客登记', '日常管理', 'visitor.png', '1', '1', '1', '1', '0'),
  ('P001', 'z001', '13', '邮件管理', '日常管理', 'mail.png', '1', '1', '1', '1', '1'),
  ('P001', 'z001', '25', '物品寄存', '日常管理', 'storage.png', '1', '1', '1', '1', '0'),
  ('P001', 'z001', '28', '设备巡查', '日常管理', 'sbxc.png', '1', '1', '1', '1', '0'),
  ('P001', 'z001', '29', '值班登记', '日常管理', 'zbdj.png', '1', '1', '1', '1', '0'),
  ('P001', 'z001', '30', '收费通知', '财务管理', 'sfdg.png', '1', '1', '1', '1', '0'),
  ('P001', 'z001', '57', '服务申请', '客户服务', 'fwsq.png', '1', '1', '1', '1', '0'),
  ('P001', 'z001', '61', '暂住人口', '日常管理', 'zsrk.png', '1', '1', '1', '1', '0'),
  ('P001', 'z001', '70', '采购单', '财务管理', 'cgdg.png', '1', '1', '1', '1', '0'),
  ('P001', 'z002', '4', '付款单', '财务管理', 'fkdg.png', '0', '0', '0', '0', '1'),
  ('P001', 'z002', '70', '采购单', '财务管理', 'cgdg.png', '0', '0', '0', '0', '1'),
  ('P001', 'z002', '5', '报修管理', '客户服务', 'bxdg.png', '0', '0', '0', '0', '0'),
  ('P002', 'z101', '5', '报修管理', '客户服务', 'bxdg.png', '1', '1', '1', '1', '0');

-- dictionary: 1 parcel kinds, 2 couriers, 4 payment items
insert into syszd (plotbh, rbbh, mc) values
  ('P001', 1, '信件'), ('P001', 1, '包裹'), ('P001', 2, '顺丰快递'), ('P001', 2, '中国邮政'),
  ('P001', 4, '水电费'), ('P001', 4, '绿化养护');

insert into phonebook (plotbh, mc, phone, mobile, email, qq, address, web) values
  ('P001', '物业服务中心', '025-80000001', '13800000001', 'service@estate.example', '10001', '阳光花园1号楼', ''),
  ('P001', '社区居委会', '025-80000002', '', '', '', '阳光花园会所', ''),
  ('P001', '供电所', '95598', '', '', '', '', '');
insert into ywda (plotbh, bh, name, zw, phone, bz, photo) values
  ('P001', 'y001', '陈主任', '业委会主任', '13700000001', '', 'y001.png'),
  ('P001', 'y002', '刘委员', '委员', '13700000002', '', '');

insert into house (plotbh, bh, name, phone, building, unit, floor, hx, mzs, sx, zt, fzr) values
  ('P001', '1-1-101', '周一', '13600000001', '1', '1', '1', '两室一厅', 89.50, '住宅', '已入住', '张三'),
  ('P001', '1-1-102', '吴二', '13600000002', '1', '1', '1', '三室两厅', 120.00, '住宅', '已入住', '张三'),
  ('P001', '2-1-201', '郑三', '13600000003', '2', '1', '2', '两室一厅', 90.00, '商铺', '空置', '李四');
insert into cwda (plotbh, bh, yzbh, name, phone, cpzbh, crzbh, address, sx) values
  ('P001', 'C001', '1-1-101', '周一', '13600000001', '苏A12345', 'K001', '地下一层', '产权'),
  ('P001', 'C002', '1-1-102', '吴二', '13600000002', '苏A67890', 'K002', '地下一层', '租用');
insert into sfdj (sfrb, dj) values ('水费', 3.50), ('电费', 0.55);

insert into tzgg (plotbh, title, info, fj, flagzy, fbdw, rqzd) values
  ('P001', '停水通知', '本周六上午九点至十二点停水检修。', 'tzgg1.png', '是', '物业服务中心', current_timestamp),
  ('P001', '消防演练', '下周三下午组织消防演练。', '', '否', '物业服务中心', current_timestamp);
insert into vote (plotbh, bh, title, info, fj, fbdw, rqzd, xzxm, xzsl) values
  ('P001', 'V001', '是否增设充电桩', '<p>请业主投票</p>', '', '业委会', current_timestamp, '同意,不同意', 1),
  ('P001', 'V002', '绿化改造方案', '<p>可多选</p>', '', '业委会', current_timestamp, '方案一,方案二,方案三', 2);
insert into sb (plotbh, sbbh, sbmc) values ('P001', 'SB001', '1号楼电梯'), ('P001', 'SB002', '消防水泵');

-- rows of the main screens, messages and directories (issue 3)

-- rows of repair orders, complaints, service requests and repair jobs (issue 4)

-- rows of payment and purchase orders, fee notices and item storage (issue 5)

-- rows of the forum, notices, polls and news (issue 6)
insert into post (pid, plotbh, sqjgbh, title, message, zy, fj, manzd, loginbh, rqzd) values
  (0, 'P001', 'SQ01', '停车难怎么办', '晚上车位紧张，大家有什么好办法？', '晚上车位紧张，大家有什么好办法？', 'post1.png', '张三', 'z001', current_timestamp),
  (1, 'P001', 'SQ01', '', '建议错峰停车。', '建议错峰停车。', '', '李四', 'z002', current_timestamp);
insert into xxsq (plotbh, sqjgbh, title, zy, message, fj, manzd, loginbh, rqzd) values
  ('P001', 'SQ01', '社区义诊', '本周日社区义诊', '本周日上午在会所开展义诊，欢迎业主参加。', 'xxsq1.png', '张三', 'z001', current_timestamp),
  ('P001', 'SQ01', '垃圾分类', '下月起实行垃圾分类', '<p>下月起实行垃圾&nbsp;分类。</p>', '', '张三', 'z001', current_timestamp);

-- rows of parcels, houses and parking (issue 7)

-- rows of inspections, visitors, duty log, residents and renovation (issue 8)
