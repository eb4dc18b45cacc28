// Stand-in for the backend's syszdAction: the dictionary rows of a plot (rbbh 1 parcel kinds, 2 couriers).
package estate.stub;

import java.sql.SQLException;

public class SyszdAction {

	public static String MobileList(Call c) throws SQLException {
		return c.json(c.rows("select mc from syszd where plotbh=? and rbbh=? order by id", c.p("plotbh"), c.p("rbbh")));
	}
}
