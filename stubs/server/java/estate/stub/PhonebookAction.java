// Stand-in for the backend's phonebookAction: the plot's public phone book.
package estate.stub;

import java.sql.SQLException;

public class PhonebookAction {

	public static String MobileList(Call c) throws SQLException {
		return c.page("select id, mc, phone, mobile, email, qq, address, web from phonebook where plotbh=? and mc like ?", "order by id",
				c.p("plotbh"), "%" + c.p2("find") + "%");
	}
}
