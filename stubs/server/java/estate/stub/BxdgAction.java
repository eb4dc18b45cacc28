// Stand-in for the backend's bxdgAction: repair orders of a plot.
package estate.stub;

import java.sql.SQLException;

public class BxdgAction {

	public static String MobileListWy(Call c) throws SQLException {
		return c.page("select id, bh, bxdw, bxinfo, mancl, rqzd, mansl, slbz from bxdg" + Call.plotWhere(c.p2("sql")), "order by id desc", c.p("plotbh"));
	}

	public static String MobileSaveWy(Call c) throws SQLException {
		c.update("insert into bxdg (plotbh, bh, bxdw, bxinfo, rq, rqzd, loginbh, manzd) values (?, ?, ?, ?, current_date, current_timestamp, ?, ?)",
				c.p("plotbh"), c.newBh("bxdg", "BX"), c.p("khbh"), c.p("bxinfo"), c.p("loginbh"), c.p("loginname"));
		return "保存成功";
	}

	public static String MobileBxsl(Call c) throws SQLException {
		c.update("update bxdg set mansl=?, slbz=? where id=? and plotbh=?", c.p("loginbh"), c.p("slbz"), c.p("id"), c.p("plotbh"));
		return "受理成功";
	}

	public static String MobileDelete(Call c) throws SQLException {
		c.update("delete from bxdg where id=?", c.p("id"));
		return "删除成功";
	}

	/** The plot's orders not yet repaired, of one room when khbh is sent. */
	public static String MobileListWclBxd(Call c) throws SQLException {
		if (c.p("khbh").isEmpty()) {
			return c.json(c.rows("select bh, bxdw, rq from bxdg where plotbh=? and mancl='' order by id desc", c.p("plotbh")));
		}
		return c.json(c.rows("select bh, bxdw, rq from bxdg where plotbh=? and mancl='' and bxdw=? order by id desc", c.p("plotbh"), c.p("khbh")));
	}
}
