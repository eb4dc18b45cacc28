// Stand-in for the backend's chgkeyAction: a staff user (loginrb 1) or a company user (loginrb 6) sets a new password.
package estate.stub;

import java.sql.SQLException;

public class ChgkeyAction {

	public static String MobileChgKey(Call c) throws SQLException {
		int n;
		if (c.p("loginrb").equals("6")) {
			n = c.update("update gsuser set loginkey=? where wygsbh=? and bh=?", c.p("loginkey"), c.p("wygsbh"), c.p("loginbh"));
		} else {
			n = c.update("update zgda set loginkey=? where plotbh=? and bh=?", c.p("loginkey"), c.p("plotbh"), c.p("loginbh"));
		}
		return n > 0 ? "密码修改成功" : "用户不存在，密码未修改";
	}
}
