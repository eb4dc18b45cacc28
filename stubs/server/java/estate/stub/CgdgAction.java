// Stand-in for the backend's cgdgAction: purchase orders of a plot and their approval.
package estate.stub;

import java.sql.SQLException;

public class CgdgAction {

	public static String MobileListWy(Call c) throws SQLException {
		return c.page("select id, gsmc, bh, cginfo, jes, manzd, rqzd, mansp, spjg, spbz from cgdg" + Call.plotWhere(c.p2("sql")), "order by id desc", c.p("plotbh"));
	}

	public static String MobileSave(Call c) throws SQLException {
		c.update("insert into cgdg (plotbh, bh, gsmc, cginfo, jes, bz, mansp, manzd, loginbh, rqzd, spjg, spbz) values (?, ?, ?, ?, ?, ?, ?, ?, ?, current_date, '待批', '')",
				c.p("plotbh"), c.newBh("cgdg", "CG"), c.p("gsmc"), c.p("cginfo"), c.p("je"), c.p("bz"), c.p("mansp"), c.p("loginname"), c.p("loginbh"));
		return "保存成功";
	}

	public static String MobileSp(Call c) throws SQLException {
		return FkdgAction.sp(c, "cgdg");
	}

	public static String MobileDelete(Call c) throws SQLException {
		c.update("delete from cgdg where id=?", c.p("id"));
		return "删除成功";
	}
}
