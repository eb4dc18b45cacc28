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
  ('P001', 'z002', '4', '付款单', '财务管理', 'fkdg.png', '0', '0', '0', '1', '1'),
  ('P001', 'z002', '70', '采购单', '财务管理', 'cgdg.png', '0', '0', '0', '1', '1'),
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
insert into webmsg (plotbh, fsbh, jsbh, info, rq, flagv, flagd, loginrb) values
  ('P001', 'z002', 'z001', '明天上午检查消防通道，请安排人员。', '2026-01-05 09:00:00', 0, 0, '1'),
  ('P001', 'z003', 'z001', '3号楼电梯已修好。', '2026-01-04 16:30:00', 0, 0, '1'),
  ('P001', 'z002', 'z001', '本月值班表已更新。', '2026-01-03 10:00:00', 1, 0, '1'),
  ('P001', 'z001', 'z002', '收到，谢谢。', '2026-01-05 09:30:00', 0, 0, '1');
-- the company user g001 views repairs, complaints, requests and orders of plot P001
insert into zgqx (plotbh, loginbh, mkbh, mc, rbmc, icon, rn, re, rd, rt, rs) values
  ('P001', 'g001', '4', '付款单', '财务管理', 'fkdg.png', '0', '0', '0', '0', '0'),
  ('P001', 'g001', '5', '报修管理', '客户服务', 'bxdg.png', '0', '0', '0', '0', '0'),
  ('P001', 'g001', '6', '投诉建议', '客户服务', 'tsdg.png', '0', '0', '0', '0', '0'),
  ('P001', 'g001', '57', '服务申请', '客户服务', 'fwsq.png', '0', '0', '0', '0', '0'),
  ('P001', 'g001', '70', '采购单', '财务管理', 'cgdg.png', '0', '0', '0', '0', '0');

-- rows of repair orders, complaints, service requests and repair jobs (issue 4)
-- P001's repair orders are all accepted (the main screen starts with none waiting); one is still open
insert into bxdg (plotbh, bh, bxdw, bxinfo, rq, rqzd, loginbh, manzd, mansl, slbz, mancl) values
  ('P001', 'BX202501080001', '1-1-102', '楼道灯不亮', current_date, current_timestamp, 'z001', '张三', 'z001', '已换灯泡', '王五'),
  ('P001', 'BX202501100001', '2-1-201', '单元门锁损坏', current_date, current_timestamp, 'z001', '张三', 'z001', '已派王五处理', ''),
  ('P002', 'BX202501090001', '5-1-101', '水管漏水', current_date, current_timestamp, 'z101', '孙七', '', '', '');
insert into tsdg (plotbh, bh, tsdw, tsdx, tsinfo, rq, rqzd, loginbh, manzd, mansl, slbz, mancl) values
  ('P001', 'TS202501100001', '1-1-101', '王五', '维修不及时', current_date, current_timestamp, 'z001', '张三', 'z001', '已提醒', 'z001');
insert into fwsq (plotbh, bh, sqdw, sqinfo, rq, rqzd, loginbh, manzd, mansl, slbz) values
  ('P001', 'FW202501100001', '1-1-101', '代收快递', current_date, current_timestamp, 'z001', '张三', 'z001', '已代收');
insert into wxdg (plotbh, bh, wxdw, bxdbh, wxinfo, jes, manwx, rq, rqzd, loginbh, manzd, manjz) values
  ('P001', 'WX202501080001', '1-1-102', 'BX202501080001', '更换楼道灯泡', 15.00, '王五', current_date, current_date, 'z001', '张三', ''),
  ('P001', 'WX202411010001', '2-1-201', '', '疏通下水道', 50.00, '李四', dateadd(day, -60, current_date), dateadd(day, -60, current_date), 'z001', '张三', '张三');

-- rows of payment and purchase orders, fee notices and item storage (issue 5)
insert into fkdg (plotbh, bh, xm, jes, skdw, bz, mansp, manzd, loginbh, rqzd, spjg, spbz) values
  ('P001', 'FK202401050001', '绿化养护', 800.00, '青青园林', '春季补种', '李四', '张三', 'z001', current_date, '待批', ''),
  ('P001', 'FK202401050002', '水电费', 1200.00, '供电所', '', '李四', '张三', 'z001', current_date, '待批', ''),
  ('P001', 'FK202401050003', '水电费', 300.00, '自来水公司', '', '张三', '李四', 'z002', current_date, '待批', '');
insert into cgdg (plotbh, bh, gsmc, cginfo, jes, bz, mansp, manzd, loginbh, rqzd, spjg, spbz) values
  ('P001', 'CG202401050001', '五金商店', '灯泡20只', 200.00, '', '李四', '张三', 'z001', current_date, '待批', ''),
  ('P001', 'CG202401050002', '办公用品店', '打印纸10包', 150.00, '', '李四', '张三', 'z001', current_date, '待批', '');
insert into sfdg (plotbh, bh, khbh, name, sfrb, rqstart, rqend, sl, dj, jes, mzs, rqzd, manzd, loginbh, manjz) values
  ('P001', 'SF202401050001', '1-1-101', '周一', '水费', '100', '120', 20.00, 3.50, 70.00, 0, current_date, '张三', 'z001', '张三'),
  ('P001', 'SF202401050002', '1-1-102', '吴二', '物业费', '2024-01-01', '2024-03-31', 3.00, 1.20, 432.00, 120.00, current_date, '张三', 'z001', '');
insert into storage (plotbh, bh, cfdw, jsdw, jsxm, mc, phone, rqzd, manzd, loginbh, manqj) values
  ('P001', 'JF202401050001', '顺丰快递', '1-1-102', '吴二', '文件袋', '13600000002', current_date, '张三', 'z001', '');

-- rows of the forum, notices, polls and news (issue 6)
insert into post (pid, plotbh, sqjgbh, title, message, zy, fj, manzd, loginbh, rqzd) values
  (0, 'P001', 'SQ01', '停车难怎么办', '晚上车位紧张，大家有什么好办法？', '晚上车位紧张，大家有什么好办法？', 'post1.png', '张三', 'z001', current_timestamp),
  (1, 'P001', 'SQ01', '', '建议错峰停车。', '建议错峰停车。', '', '李四', 'z002', current_timestamp);
insert into xxsq (plotbh, sqjgbh, title, zy, message, fj, manzd, loginbh, rqzd) values
  ('P001', 'SQ01', '社区义诊', '本周日社区义诊', '本周日上午在会所开展义诊，欢迎业主参加。', 'xxsq1.png', '张三', 'z001', current_timestamp),
  ('P001', 'SQ01', '垃圾分类', '下月起实行垃圾分类', '<p>下月起实行垃圾&nbsp;分类。</p>', '', '张三', 'z001', current_timestamp);

-- rows of parcels, houses and parking (issue 7)
insert into house (plotbh, bh, name, phone, building, unit, floor, hx, mzs, sx, zt, fzr) values
  ('P001', '1-2-201', '冯四', '13600000004', '1', '2', '2', '两室一厅', 88.00, '住宅', '已入住', '张三'),
  ('P001', '1-2-202', '陈五', '13600000005', '1', '2', '2', '三室两厅', 118.50, '住宅', '空置', '张三'),
  ('P001', '2-1-101', '褚六', '13600000006', '2', '1', '1', '一室一厅', 56.00, '商铺', '已入住', '李四'),
  ('P001', '2-1-102', '卫七', '13600000007', '2', '1', '1', '两室一厅', 90.00, '住宅', '已入住', '李四'),
  ('P001', '2-2-301', '蒋八', '13600000008', '2', '2', '3', '三室两厅', 126.00, '住宅', '已入住', '李四'),
  ('P001', '3-1-101', '沈九', '13600000009', '3', '1', '1', '两室一厅', 89.50, '住宅', '已入住', '王五'),
  ('P001', '3-1-102', '韩十', '13600000010', '3', '1', '1', '两室一厅', 89.50, '住宅', '空置', '王五'),
  ('P001', '3-1-201', '杨一', '13600000011', '3', '1', '2', '三室一厅', 105.00, '住宅', '已入住', '王五'),
  ('P001', '3-2-501', '朱二', '13600000012', '3', '2', '5', '一室一厅', 60.00, '商铺', '空置', '王五'),
  ('P002', '1-1-101', '秦三', '13600000101', '1', '1', '1', '两室一厅', 88.00, '住宅', '已入住', '孙七');
insert into cwda (plotbh, bh, yzbh, name, phone, cpzbh, crzbh, address, sx) values
  ('P001', 'C003', '1-2-201', '冯四', '13600000004', '苏A12399', 'K003', '地下一层', '产权'),
  ('P001', 'C004', '1-2-202', '陈五', '13600000005', '苏B20001', 'K004', '地下一层', '租用'),
  ('P001', 'C005', '2-1-101', '褚六', '13600000006', '苏B20002', 'K005', '地下二层', '产权'),
  ('P001', 'C006', '2-1-102', '卫七', '13600000007', '苏B20003', 'K006', '地下二层', '租用'),
  ('P001', 'C007', '2-2-301', '蒋八', '13600000008', '苏C30001', 'K007', '地下二层', '产权'),
  ('P001', 'C008', '3-1-101', '沈九', '13600000009', '苏C30002', 'K008', '地面东侧', '产权'),
  ('P001', 'C009', '3-1-102', '韩十', '13600000010', '苏C30003', 'K009', '地面东侧', '租用'),
  ('P001', 'C010', '3-1-201', '杨一', '13600000011', '苏D40001', 'K010', '地面西侧', '产权'),
  ('P001', 'C011', '3-2-501', '朱二', '13600000012', '苏D40002', 'K011', '地面西侧', '租用'),
  ('P002', 'C001', '1-1-101', '秦三', '13600000101', '苏A12345', 'K101', '地下一层', '产权');
insert into mail (plotbh, bh, rb, jsdw, jsxm, serial, fjdz, kddw, manqj, mansp, rqzd, manzd, loginbh) values
  ('P001', 'YB202401050001', '包裹', '1-1-101', '周一', 'SF1001', '北京市朝阳区', '顺丰快递', '', '', dateadd(day, -2, current_date), '张三', 'z001'),
  ('P001', 'YB202401050002', '信件', '1-1-102', '吴二', 'EMS2002', '上海市浦东新区', '中国邮政', '吴二', '张三', dateadd(day, -5, current_date), '张三', 'z001'),
  ('P001', 'YB202311200003', '包裹', '2-1-201', '郑三', 'SF1003', '广州市天河区', '顺丰快递', '', '', dateadd(day, -40, current_date), '张三', 'z001');

-- rows of inspections, visitors, duty log, residents and renovation (issue 8)
insert into sbxc (plotbh, bh, sbbh, sbmc, sj, xcinfo, clinfo, rq, rqzd, manzd, loginbh) values
  ('P001', 'XC0001', 'SB002', '消防水泵', formatdatetime(dateadd(day, -40, current_date), 'yyyy-MM-dd') || ' 09:00', '压力偏低', '已调整',
   dateadd(day, -40, current_date), formatdatetime(dateadd(day, -40, current_date), 'yyyy-MM-dd'), '王五', 'z003');
insert into visitor (plotbh, bh, fkdx, fkdw, rs, zjbh, cpzh, crzh, rqzd, manzd, loginbh, manout) values
  ('P001', 'FK0001', '1-1-102', '钱八', '2', '320100198801010022', '', 'K009', formatdatetime(current_timestamp, 'yyyy-MM-dd HH:mm:ss'), '李四', 'z002', '');
insert into zsrk (plotbh, name, sex, born, phone, sfzh, address, yzbh, rqstart, rqend, rq, rqzd, manzd, loginbh) values
  ('P001', '赵六', '男', '1990-05-01', '13500000001', '340100199005010011', '安徽省合肥市', '1-1-101', '2025-01-10', '2025-06-30',
   '2025-01-10', '2025-01-10', '李四', 'z002');
