// Stand-in for the backend's fkdgAction: payment orders of a plot and their approval.
package estate.stub;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class FkdgAction {

	public static String MobileListWy(Call c) throws SQLException {
		return c.page("select id, xm, bh, skdw, jes, manzd, rqzd, mansp, spjg, spbz, bz from fkdg" + Call.plotWhere(c.p2("sql")), "order by id desc", c.p("plotbh"));
	}

	public static String MobileSave(Call c) throws SQLException {
		c.update("insert into fkdg (plotbh, bh, xm, jes, skdw, bz, mansp, manzd, loginbh, rqzd, spjg, spbz) values (?, ?, ?, ?, ?, ?, ?, ?, ?, current_date, '待批', '')",
				c.p("plotbh"), c.newBh("fkdg", "FK"), c.p("xm"), c.p("je"), c.p("skdw"), c.p("bz"), c.p("mansp"), c.p("loginname"), c.p("loginbh"));
		return "保存成功";
	}

	public static String MobileSp(Call c) throws SQLException {
		return sp(c, "fkdg");
	}

	public static String MobileDelete(Call c) throws SQLException {
		c.update("delete from fkdg where id=?", c.p("id"));
		return "删除成功";
	}

	/**
	 * An approval step on an order of the table: agreeing and naming another approver hands it on
	 * (still 待批), else the decision is taken; either way the approver's note is added to spbz.
	 */
	static String sp(Call c, String table) throws SQLException {
		String loginname = c.p("loginname");
		String spjg = c.p("spjg");
		String mansp = c.p("mansp");
		Map<String, Object> order = c.row("select spbz from " + table + " where id=? and plotbh=?", c.p("id"), c.p("plotbh"));
		if (order == null) {
			return "单据不存在";
		}
		String note = loginname + " " + spjg + " " + new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		boolean forward = spjg.equals("同意") && !mansp.equals(loginname);
		if (forward) {
			note += "，转" + mansp + "审批";
		}
		String spbz = (String) order.get("spbz");
		spbz = spbz.isEmpty() ? note : spbz + "\r\n" + note;
		c.update("update " + table + " set spjg=?, mansp=?, spbz=? where id=?", forward ? "待批" : spjg, mansp, spbz, c.p("id"));
		return forward ? "已转" + mansp + "审批" : "审批成功";
	}
}
