// Stand-in for the backend's tsdgAction: complaints and suggestions of a plot.
package estate.stub;

import java.sql.SQLException;

public class TsdgAction {

	public static String MobileListWy(Call c) throws SQLException {
		return c.page("select id, bh, tsdw, tsdx, tsinfo, mancl, rqzd, mansl, slbz from tsdg" + Call.plotWhere(c.p2("sql")), "order by id desc", c.p("plotbh"));
	}

	public static String MobileSaveWy(Call c) throws SQLException {
		c.update("insert into tsdg (plotbh, bh, tsdw, tsdx, tsinfo, rq, rqzd, loginbh, manzd) values (?, ?, ?, ?, ?, current_date, current_timestamp, ?, ?)",
				c.p("plotbh"), c.newBh("tsdg", "TS"), c.p("khbh"), c.p("tsdx"), c.p("tsinfo"), c.p("loginbh"), c.p("loginname"));
		return "保存成功";
	}

	public static String MobileTssl(Call c) throws SQLException {
		c.update("update tsdg set mansl=?, slbz=? where id=? and plotbh=?", c.p("loginbh"), c.p("slbz"), c.p("id"), c.p("plotbh"));
		return "受理成功";
	}

	public static String MobileDelete(Call c) throws SQLException {
		c.update("delete from tsdg where id=?", c.p("id"));
		return "删除成功";
	}
}
