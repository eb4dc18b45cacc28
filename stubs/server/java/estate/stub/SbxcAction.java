// Stand-in for the backend's sbxcAction: inspection records of a plot's devices.
package estate.stub;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class SbxcAction {

	public static String MobileList(Call c) throws SQLException {
		return c.page("select id, bh, sbbh, sbmc, sj, xcinfo, clinfo, rqzd, manzd from sbxc" + Call.plotWhere(c.p2("sql")), "order by id desc", c.p("plotbh"));
	}

	public static String MobileSave(Call c) throws SQLException {
		String plotbh = c.p("plotbh");
		String sbbh = c.p("sbbh");
		Map<String, Object> sb = c.row("select sbmc from sb where plotbh=? and sbbh=?", plotbh, sbbh);
		if (sb == null) {
			return "NoFoundSb";
		}
		Date now = new Date();
		c.update("insert into sbxc (plotbh, bh, sbbh, sbmc, sj, xcinfo, clinfo, rq, rqzd, manzd, loginbh) values (?, ?, ?, ?, ?, ?, ?, current_date, ?, ?, ?)",
				plotbh, c.newBh("sbxc", "XC"), sbbh, sb.get("sbmc"), new SimpleDateFormat("yyyy-MM-dd HH:mm").format(now), c.p("xcinfo"), c.p("clinfo"),
				new SimpleDateFormat("yyyy-MM-dd").format(now), c.p("loginname"), c.p("loginbh"));
		return "保存成功";
	}

	public static String MobileDelete(Call c) throws SQLException {
		c.update("delete from sbxc where id=?", c.p("id"));
		return "删除成功";
	}
}
