// Stand-in for the backend's syszdAction: the dictionary rows (rbbh: the kind) that forms pick from.
package estate.stub;

import java.sql.SQLException;

public class SyszdAction {

	public static String MobileList(Call c) throws SQLException {
		return c.json(c.rows("select mc from syszd where plotbh=? and rbbh=? order by id", c.p("plotbh"), c.p("rbbh")));
	}
}
