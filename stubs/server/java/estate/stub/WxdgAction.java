// Stand-in for the backend's wxdgAction: repair jobs of a plot.
package estate.stub;

import java.math.BigDecimal;
import java.sql.SQLException;

public class WxdgAction {

	public static String MobileListWy(Call c) throws SQLException {
		return c.page("select id, bh, wxdw, bxdbh, wxinfo, jes, manwx, rqzd, manjz from wxdg" + Call.plotWhere(c.p2("sql")), "order by id desc", c.p("plotbh"));
	}

	/** Saves a job (form je into jes); the repair order it names is marked repaired by its repairman. */
	public static String MobileSave(Call c) throws SQLException {
		String plotbh = c.p("plotbh");
		c.update("insert into wxdg (plotbh, bh, wxdw, bxdbh, wxinfo, jes, manwx, rq, rqzd, loginbh, manzd) values (?, ?, ?, ?, ?, ?, ?, current_date, current_date, ?, ?)",
				plotbh, c.newBh("wxdg", "WX"), c.p("khbh"), c.p("bxdbh"), c.p("wxinfo"), new BigDecimal(c.p("je")), c.p("manwx"), c.p("loginbh"), c.p("loginname"));
		if (!c.p("bxdbh").isEmpty()) {
			c.update("update bxdg set mancl=? where plotbh=? and bh=? and mancl=''", c.p("manwx"), plotbh, c.p("bxdbh"));
		}
		return "保存成功";
	}

	public static String MobileDelete(Call c) throws SQLException {
		c.update("delete from wxdg where id=?", c.p("id"));
		return "删除成功";
	}
}
