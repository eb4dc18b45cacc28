// Stand-in for the backend's storageAction: items left at the desk of a plot and their pick-up.
package estate.stub;

import java.sql.SQLException;

public class StorageAction {

	public static String MobileListWy(Call c) throws SQLException {
		return c.page("select id, jsdw, bh, cfdw, jsxm, mc, phone, rqzd, manqj from storage" + Call.plotWhere(c.p2("sql")), "order by id desc", c.p("plotbh"));
	}

	public static String MobileSaveWy(Call c) throws SQLException {
		c.update("insert into storage (plotbh, bh, cfdw, jsdw, jsxm, mc, phone, rqzd, manzd, loginbh, manqj) values (?, ?, ?, ?, ?, ?, ?, current_date, ?, ?, '')",
				c.p("plotbh"), c.newBh("storage", "JF"), c.p("cfdw"), c.p("jsdw"), c.p("jsxm"), c.p("wzinfo"), c.p("phone"), c.p("loginname"), c.p("loginbh"));
		return "保存成功";
	}

	public static String MobileQj(Call c) throws SQLException {
		c.update("update storage set manqj=? where id=?", c.p2("loginname"), c.p("id"));
		return "取件成功";
	}

	public static String MobileDelete(Call c) throws SQLException {
		c.update("delete from storage where id=?", c.p("id"));
		return "删除成功";
	}
}
