// Stand-in for the backend's fwsqAction: service requests of a plot.
package estate.stub;

import java.sql.SQLException;

public class FwsqAction {

	public static String MobileListWy(Call c) throws SQLException {
		return c.page("select id, bh, sqdw, sqinfo, rqzd, mansl, slbz from fwsq" + Call.plotWhere(c.p2("sql")), "order by id desc", c.p("plotbh"));
	}

	public static String MobileSaveWy(Call c) throws SQLException {
		c.update("insert into fwsq (plotbh, bh, sqdw, sqinfo, rq, rqzd, loginbh, manzd) values (?, ?, ?, ?, current_date, current_timestamp, ?, ?)",
				c.p("plotbh"), c.newBh("fwsq", "FW"), c.p("khbh"), c.p("sqinfo"), c.p("loginbh"), c.p("loginname"));
		return "保存成功";
	}

	public static String MobileFwsl(Call c) throws SQLException {
		c.update("update fwsq set mansl=?, slbz=? where id=? and plotbh=?", c.p("loginbh"), c.p("slbz"), c.p("id"), c.p("plotbh"));
		return "受理成功";
	}

	public static String MobileDelete(Call c) throws SQLException {
		c.update("delete from fwsq where id=?", c.p("id"));
		return "删除成功";
	}
}
