// Stand-in for the backend's checkMsgAction: what waits for a staff user, polled by the plot's main screen.
package estate.stub;

import java.sql.SQLException;

public class CheckMsgAction {

	public static String MobileCheckWyMsg(Call c) throws SQLException {
		return c.json(LoginAction.counts(c, c.p("plotbh"), c.p("loginbh")));
	}
}
