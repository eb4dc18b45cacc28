// Stand-in for the backend's zxdgAction: renovation registrations of a plot.
package estate.stub;

import java.sql.SQLException;

public class ZxdgAction {

	public static String MobileSave(Call c) throws SQLException {
		String plotbh = c.p("plotbh");
		c.update("insert into zxdg (plotbh, phone, zxgs, xkzh, zxht, zxtz, rqstart, zxinfo, manzd, loginbh, rqzd) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, current_timestamp)",
				plotbh, c.p("phone"), c.p("zxgs"), c.p("xkzh"), c.p("zxht"), c.p("zxtz"), c.p("rqstart"), c.p("zxinfo"),
				c.staffName(plotbh, c.p("loginbh")), c.p("loginbh"));
		return "保存成功";
	}
}
