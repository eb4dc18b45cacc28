/*
 * Robolectric tests that drive the forum, notice, poll and news screens against the server that
 * the base class provides, and check both what the screens show and what lands in its database.
 * Each test signs in as z001 of plot P001, opens a module from its tile and waits for list rows
 * rather than reading them at once. Failure paths are forced by renaming tables or calling
 * restartServer; the tests then check that a toast or dialog says so and that the shown page or
 * form is kept. External storage is mounted before every test, and some tests unmount it to reach
 * the no-card branches.
 */
package com.example.estateandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics mode lets the JPEG files written with ImageIO decode into real bitmaps, so the
 * screens' ImageViews end up with drawables that the tests wait for.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommunityTest extends ServerTestCase {
	@Before
	public void mountStorage() {
		// Mounted storage is the default so photo files can be written under the external
		// directory; tests of the no-card path switch it to removed afterwards.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void forumPostsAThreadWithAPhotoRepliesAndShowsThePost() throws Exception {
		// The seed holds one forum thread for P001, so the first page shows one row and the title
		// reads page 1 of 1.
		MainWyActivity main = loginWy("P001", "z001", "123");
		PostActivity posts = openTile(main, "业主论坛", PostActivity.class);
		assertEquals("停车难怎么办", rows(list(posts), 1).get(0).get("title"));
		assertEquals("业主论坛     1/1页", text(posts, R.id.textTitle));

		click(posts, R.id.imageButtonRight);
		SetPostActivity form = open(posts, SetPostActivity.class);
		type(form, R.id.editTextTitle, "电梯维修");
		type(form, R.id.editTextMessage, "二号楼电梯何时修好？");
		click(form, R.id.buttonCapture);
		// The capture request is taken before the photo exists. The JPEG is then written to
		// wuyequan/photo.jpg under external storage, where the form reads it, before the OK result
		// is delivered.
		Intent capture = shadowOf(form).getNextStartedActivityForResult().intent;
		ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg",
				new File(Environment.getExternalStorageDirectory(), "wuyequan/photo.jpg"));
		shadowOf(form).receiveResult(capture, Activity.RESULT_OK, null);
		// A successful capture makes the form ask for a crop with the camera crop action; that
		// request is answered with OK and an empty intent.
		Intent crop = shadowOf(form).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		shadowOf(form).receiveResult(crop, Activity.RESULT_OK, new Intent());
		click(form, R.id.buttonOk);
		waitForDialog("发帖成功");
		// fj is the stored attachment name. The file must exist under postfj/P001 in the server's
		// file area, which shows that the photo was uploaded with the thread.
		String fj = value("select fj from post where title='电梯维修' and pid=0 and manzd='张三'");
		assertTrue(Files.isRegularFile(server.files().resolve("postfj/P001/" + fj)));

		// the new thread heads the list; the thread opens with its first post, a reply is added there
		posts = openTile(main, "业主论坛", PostActivity.class);
		assertEquals("电梯维修", rows(list(posts), 2).get(0).get("title"));
		clickRow(list(posts), 0);
		SubPostActivity thread = open(posts, SubPostActivity.class);
		assertEquals("二号楼电梯何时修好？", rows(list(thread), 1).get(0).get("zy"));
		click(thread, R.id.imageButtonRight);
		SetPostActivity reply = open(thread, SetPostActivity.class);
		type(reply, R.id.editTextMessage, "下周一修好。");
		click(reply, R.id.buttonOk);
		waitForDialog("回帖成功");

		// The earlier posts screen is still live. Tapping its first row again opens a fresh thread
		// screen, which lists the first post and the reply, in that order.
		clickRow(list(posts), 0);
		thread = open(posts, SubPostActivity.class);
		List<Map<String, Object>> replies = rows(list(thread), 2);
		assertEquals("下周一修好。", replies.get(1).get("zy"));
		// The author text is the poster's name in angle brackets, followed by two spaces and the
		// row's rqzd time.
		assertEquals("<张三>  " + replies.get(1).get("rqzd"), replies.get(1).get("author"));

		// a reply without a photo shows no image
		clickRow(list(thread), 1);
		BrowPostActivity noPhoto = open(thread, BrowPostActivity.class);
		assertEquals(View.GONE, noPhoto.findViewById(R.id.imagePhoto).getVisibility());

		clickRow(list(thread), 0);
		BrowPostActivity post = open(thread, BrowPostActivity.class);
		assertEquals("电梯维修", text(post, R.id.textViewTitle));
		// The body is shown with a four-space indent.
		assertEquals("    二号楼电梯何时修好？", text(post, R.id.textViewMessage));
		ImageView photo = (ImageView) post.findViewById(R.id.imagePhoto);
		// The photo loads asynchronously, so the test waits for a drawable before tapping it to
		// open the full-size viewer.
		waitFor(() -> photo.getDrawable() != null);
		photo.performClick();
		BrowPhotoActivity viewer = open(post, BrowPhotoActivity.class);
		assertNotNull(((ImageView) viewer.findViewById(R.id.imagePhoto)).getDrawable());
	}

	@Test
	public void postThatCannotBeSentSaysSoAndStaysToBeSentAgain() throws Exception {
		PostActivity posts = openTile(loginWy("P001", "z001", "123"), "业主论坛", PostActivity.class);
		// Rows are awaited first so that the list load has ended before the form is opened from
		// the list.
		rows(list(posts), 1);
		click(posts, R.id.imageButtonRight);
		SetPostActivity form = open(posts, SetPostActivity.class);
		type(form, R.id.editTextTitle, "电梯维修");
		type(form, R.id.editTextMessage, "二号楼电梯何时修好？");
		cannotSend(form, "发送失败，请重试!");
	}

	@Test
	public void photoFromTheGalleryIsReadFromItsPathColumnAndOneThatCannotBeReadIsRefused() throws Exception {
		PostActivity posts = openTile(loginWy("P001", "z001", "123"), "业主论坛", PostActivity.class);
		rows(list(posts), 1);
		click(posts, R.id.imageButtonRight);
		SetPostActivity form = open(posts, SetPostActivity.class);
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
		dir.mkdirs();
		// note.jpg holds plain text under a .jpg name, so it can't decode as a picture;
		// picture.jpg is a real 320x240 JPEG.
		File note = new File(dir, "note.jpg");
		Files.write(note.toPath(), "no picture".getBytes(StandardCharsets.UTF_8));
		File picture = new File(dir, "picture.jpg");
		ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", picture);
		// Registers the Gallery provider under the authority gallery, which the URI handed back by
		// pickFromGallery names.
		Robolectric.setupContentProvider(Gallery.class, "gallery");

		// a file that is no picture, and a gallery that gives no path: each is refused with a word
		Gallery.columns = new String[] { "_id", "_display_name", "_data" };
		// columns and row are static, so each case sets them before its pick. The provider answers
		// whatever query the form makes with this single row.
		Gallery.row = new Object[] { 1, note.getName(), note.getPath() };
		assertNull(pickFromGallery(form));
		assertEquals("无法读取该图片!", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		// Without a _data column the form finds no path and must refuse the pick in the same way
		// as an unreadable file.
		Gallery.columns = new String[] { "_id", "_display_name" };
		Gallery.row = new Object[] { 2, picture.getName() };
		assertNull(pickFromGallery(form));
		assertEquals("无法读取该图片!", ShadowToast.getTextOfLatestToast());

		// the path is read from its own column, wherever the gallery puts it
		Gallery.columns = new String[] { "_id", "_display_name", "_data" };
		Gallery.row = new Object[] { 3, picture.getName(), picture.getPath() };
		// With _data present and a readable picture, the form goes on to request a crop.
		assertEquals("com.android.camera.action.CROP", pickFromGallery(form).getAction());
	}

	@Test
	public void forumPagesForwardAndBackWithinTheServersPages() throws Exception {
		// Eleven new threads plus the seeded one make 12, which at ten per page is 2 pages.
		for (int i = 1; i <= 11; i++) {
			update("insert into post (pid, plotbh, title, message, zy, manzd, rqzd)"
					+ " values (0, 'P001', '帖子" + i + "', '内容', '内容', '张三', current_timestamp)");
		}
		MainWyActivity main = loginWy("P001", "z001", "123");
		PostActivity posts = openTile(main, "业主论坛", PostActivity.class);
		assertEquals(10, rows(list(posts), 10).size());
		assertEquals("业主论坛     1/2页", text(posts, R.id.textTitle));
		// onLoadMore is called directly, not through a gesture. Page 2 then holds the last two
		// threads, with the seeded one second.
		posts.onLoadMore();
		waitFor(() -> text(posts, R.id.textTitle).equals("业主论坛     2/2页"));
		assertEquals("停车难怎么办", rows(list(posts), 2).get(1).get("title"));
		// A load-more on the last page followed by a refresh must end on page 1, with the newest
		// inserted thread at the top.
		posts.onLoadMore();
		posts.onRefresh();
		waitFor(() -> text(posts, R.id.textTitle).equals("业主论坛     1/2页"));
		assertEquals("帖子11", rows(list(posts), 10).get(0).get("title"));
	}

	@Test
	public void forumPagesThatFailKeepTheShownOnes() throws Exception {
		int pid = Integer.parseInt(value("select id from post where title='停车难怎么办'"));
		for (int i = 1; i <= 11; i++) {
			update("insert into post (pid, plotbh, title, message, zy, manzd, rqzd) values (0, 'P001', ?, '内容', '内容', '张三', current_timestamp)", "帖子" + i);
		}
		for (int i = 1; i <= 9; i++) {
			update("insert into post (pid, plotbh, title, message, zy, manzd, rqzd) values (?, 'P001', '', ?, ?, '李四', current_timestamp)", pid, "回帖" + i, "回帖" + i);
		}
		PostActivity posts = openTile(loginWy("P001", "z001", "123"), "业主论坛", PostActivity.class);
		rows(list(posts), 10);
		failedPageKeepsTheShownOne(posts, "post", "业主论坛", 2);

		// Row 1 must be the seeded thread, since its replies are what the thread screen then
		// lists.
		clickRow(list(posts), 1);
		SubPostActivity thread = open(posts, SubPostActivity.class);
		rows(list(thread), 10);
		assertEquals("业主论坛     1/2页", text(thread, R.id.textTitle));
		failedPageKeepsTheShownOne(thread, "post", "业主论坛", 1);
		// After the helper, the thread screen shows a page whose only row is the last reply.
		assertEquals("回帖9", rows(list(thread), 1).get(0).get("zy"));
	}

	@Test
	public void noticesListMarksTheImportantOnesAndOpenWithTheirPicture() {
		MainWyActivity main = loginWy("P001", "z001", "123");
		TzggActivity notices = openTile(main, "通知公告", TzggActivity.class);
		List<Map<String, Object>> rows = rows(list(notices), 2);
		assertEquals("消防演练", rows.get(0).get("title"));
		// flag carries a drawable id per row, and it differs between the two seeded notices.
		assertEquals(R.drawable.nzy, rows.get(0).get("flag"));
		assertEquals("停水通知", rows.get(1).get("title"));
		assertEquals(R.drawable.zy, rows.get(1).get("flag"));

		clickRow(list(notices), 1);
		BrowTzggActivity notice = open(notices, BrowTzggActivity.class);
		assertEquals("停水通知", text(notice, R.id.textViewTitle));
		assertEquals("    本周六上午九点至十二点停水检修。", text(notice, R.id.textViewMessage));
		assertEquals("发布单位:物业服务中心", text(notice, R.id.textViewFbdw));
		// A notice with an attachment shows its file name followed by a download hint, and its
		// picture loads asynchronously.
		assertEquals("tzgg1.png<-点击下载", text(notice, R.id.textViewFj));
		ImageView picture = (ImageView) notice.findViewById(R.id.imagePhoto);
		waitFor(() -> picture.getDrawable() != null);

		clickRow(list(notices), 0);
		BrowTzggActivity plain = open(notices, BrowTzggActivity.class);
		// A notice without an attachment hides both the picture and the attachment row.
		assertEquals(View.GONE, plain.findViewById(R.id.imagePhoto).getVisibility());
		assertEquals(View.GONE, plain.findViewById(R.id.layoutFj).getVisibility());
	}

	@Test
	public void noticesPageThatFailsKeepsTheShownOne() throws Exception {
		// Nine more notices plus the two seeded ones make 11, which is two pages of ten.
		for (int i = 0; i < 9; i++) {
			update("insert into tzgg (plotbh, title, info, fbdw, rqzd) values ('P001', ?, '内容', '物业服务中心', current_timestamp)", "通知" + i);
		}
		TzggActivity notices = openTile(loginWy("P001", "z001", "123"), "通知公告", TzggActivity.class);
		rows(list(notices), 10);
		assertEquals("通知公告     1/2页", text(notices, R.id.textTitle));
		failedPageKeepsTheShownOne(notices, "tzgg", "通知公告", 1);
	}

	@Test
	public void pollsTakeOneVoteEachRefuseAnEmptyChoiceAndCountTheResults() throws Exception {
		MainWyActivity main = loginWy("P001", "z001", "123");
		VoteActivity polls = openTile(main, "业主投票", VoteActivity.class);
		ListView list = (ListView) polls.findViewById(R.id.listViewZl);
		List<Map<String, Object>> rows = rows(list, 2);
		assertEquals("绿化改造方案", rows.get(0).get("title"));
		assertEquals("是否增设充电桩", rows.get(1).get("title"));

		// single choice: OK with no tap sends no choice
		clickRow(list, 1);
		BrowVoteActivity single = open(polls, BrowVoteActivity.class);
		Button vote = (Button) single.findViewById(R.id.buttonTp);
		waitFor(() -> "投  票".equals(vote.getText().toString()));
		assertEquals("请选择投票项目!", choose(single, vote));
		// Item 1 is stored as the chosen text in votejg for V001 and z001. A second vote is
		// refused even with a different item.
		assertEquals("投票成功!", choose(single, vote, 1));
		assertEquals("您已投过票!", choose(single, vote, 0));
		assertEquals("不同意", value("select xzxm from votejg where bh='V001' and loginbh='z001'"));

		// multi choice: exactly xzsl items
		clickRow(list, 0);
		BrowVoteActivity multi = open(polls, BrowVoteActivity.class);
		Button voteMulti = (Button) multi.findViewById(R.id.buttonTp);
		waitFor(() -> "投  票".equals(voteMulti.getText().toString()));
		assertEquals("选择项目数量应为:2个", choose(multi, voteMulti, 0));
		// Checked items carry over between openings of the dialog: the earlier tap on item 0 plus
		// item 2 make the two choices, which are stored joined by a comma.
		assertEquals("投票成功!", choose(multi, voteMulti, 2));
		assertEquals("方案一,方案三", value("select xzxm from votejg where bh='V002' and loginbh='z001'"));

		// voted already: the button opens the results page
		clickRow(list, 0);
		BrowVoteActivity done = open(polls, BrowVoteActivity.class);
		Button results = (Button) done.findViewById(R.id.buttonTp);
		waitFor(() -> "投票结果".equals(results.getText().toString()));
		// Once the user has voted, the window's title bar carries the poll title and the
		// already-voted note. It is read through the system title view.
		TextView titleBar = (TextView) done.getWindow().getDecorView().findViewById(android.R.id.title);
		assertEquals("绿化改造方案   您已投过票!", titleBar.getText().toString());
		results.performClick();
		Intent browser = shadowOf(done).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		String page;
		// The results page is fetched from the URL that the browser intent would open. Each
		// option's count is checked in its table cell: one vote for each option chosen above and
		// none for the other.
		try (InputStream in = new URL(browser.getDataString()).openStream()) {
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		assertTrue(page, page.contains("<td>方案一</td><td>1票</td></tr>"));
		assertTrue(page, page.contains("<td>方案二</td><td>0票</td></tr>"));
		assertTrue(page, page.contains("<td>方案三</td><td>1票</td></tr>"));
	}

	@Test
	public void pollShowsNoChoiceUntilOneIsTappedAndSaysWhenItsPictureOrTheVoteFails() throws Exception {
		// With no card, the poll picture named in fj can't be saved. The screen says so with a
		// toast, closes its wait dialog and still enables voting.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		update("update vote set fj='v1.png' where bh='V001'");
		MainWyActivity main = loginWy("P001", "z001", "123");
		VoteActivity polls = openTile(main, "业主投票", VoteActivity.class);
		ListView list = (ListView) polls.findViewById(R.id.listViewZl);
		assertEquals("是否增设充电桩", rows(list, 2).get(1).get("title"));
		clickRow(list, 1);
		BrowVoteActivity single = open(polls, BrowVoteActivity.class);
		Button vote = (Button) single.findViewById(R.id.buttonTp);
		// no card for the picture: told so, and the wait ends
		waitFor(() -> ShadowToast.showedToast("请先安装好SD卡") && !single.waitDialog.isShowing());
		waitFor(() -> "投  票".equals(vote.getText().toString()));

		// no item is shown chosen before a tap, nor after a tapped one was cancelled
		vote.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(ListView.INVALID_POSITION, dialog.getListView().getCheckedItemPosition());
		shadowOf(dialog).clickOnItem(1);
		pressDialog(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("请选择投票项目!", choose(single, vote));

		// a vote that cannot be sent is told, and the button stays for another try
		restartServer();
		vote.performClick();
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(again).clickOnItem(0);
		again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast("投票失败，请重试!");
		assertTrue(vote.isEnabled());
	}

	@Test
	public void pollsWithAnAdButNoCardSaySoAndANextPageThatFailedIsTriedAgain() throws Exception {
		for (int i = 0; i < 9; i++) {
			update("insert into vote (plotbh, bh, title, rqzd) values ('P001', ?, ?, dateadd(day, -1, current_timestamp))", "V1" + i, "投票" + i);
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// clickTile gives the intent the tile would start. The Ad_Fj extra is added and the
		// activity is built from it by hand, so the ad-picture path runs while no card is present.
		Intent intent = clickTile(loginWy("P001", "z001", "123"), "业主投票", VoteActivity.class).putExtra("Ad_Fj", "ad1.png");
		VoteActivity polls = Robolectric.buildActivity(VoteActivity.class, intent).setup().get();
		waitForToast("请先安装好SD卡");
		// Nine polls dated a day back plus the two seeded ones make 11: ten on page 1 and one on
		// page 2, as asserted below.
		assertEquals(10, rows(list(polls), 10).size());
		assertEquals("业主投票     1/2页", polls.getTitle().toString());

		// Renaming the table makes the next-page tap fail with a toast while the title stays on
		// page 1; renaming it back lets the same button reach page 2.
		update("alter table vote rename to vote_x");
		click(polls, R.id.buttonNextPage);
		waitForToast("获取数据失败，请重试!");
		assertEquals("业主投票     1/2页", polls.getTitle().toString());
		update("alter table vote_x rename to vote");
		click(polls, R.id.buttonNextPage);
		waitFor(() -> "业主投票     2/2页".equals(polls.getTitle().toString()));
		assertEquals(1, rows(list(polls), 1).size());
	}

	@Test
	public void newsListsItemsTakesANewOneAndOpensWithItsPicture() {
		MainWyActivity main = loginWy("P001", "z001", "123");
		XxsqActivity news = openTile(main, "新  鲜  事", XxsqActivity.class);
		assertEquals(2, rows(list(news), 2).size());

		click(news, R.id.imageButtonRight);
		SetXxsqActivity form = open(news, SetXxsqActivity.class);
		type(form, R.id.editTextTitle, "端午活动");
		type(form, R.id.editTextMessage, "端午节会所包粽子。");
		click(form, R.id.buttonOk);
		waitForDialog("保存成功");
		// The OK of the reply dialog is what finishes the form.
		pressDialog(AlertDialog.BUTTON_POSITIVE);
		waitFor(form::isFinishing);

		news = openTile(main, "新  鲜  事", XxsqActivity.class);
		// Each row carries both zy and message, and the two can differ, as the seeded item's
		// trailing full stop shows.
		List<Map<String, Object>> rows = rows(list(news), 3);
		assertEquals("端午活动", rows.get(0).get("zy"));
		assertEquals("下月起实行垃圾分类", rows.get(1).get("zy"));
		assertEquals("下月起实行垃圾分类。", rows.get(1).get("message"));

		clickRow(list(news), 2);
		BrowXxsqActivity item = open(news, BrowXxsqActivity.class);
		assertEquals("    本周日上午在会所开展义诊，欢迎业主参加。", text(item, R.id.textViewMessage));
		assertTrue(text(item, R.id.textViewRqzd).startsWith("发布时间:"));
		ImageView picture = (ImageView) item.findViewById(R.id.imagePhoto);
		waitFor(() -> picture.getDrawable() != null);

		// an item without a picture shows no image
		clickRow(list(news), 0);
		BrowXxsqActivity plain = open(news, BrowXxsqActivity.class);
		assertEquals(View.GONE, plain.findViewById(R.id.imagePhoto).getVisibility());
	}

	@Test
	public void newsPictureWithoutACardIsToldAndTheItemStillShows() {
		// Without a card the item's picture can't be stored: two toasts appear, and the message
		// text still shows.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		MainWyActivity main = loginWy("P001", "z001", "123");
		XxsqActivity news = openTile(main, "新  鲜  事", XxsqActivity.class);
		assertEquals("本周日社区义诊", rows(list(news), 2).get(1).get("zy"));
		clickRow(list(news), 1);
		BrowXxsqActivity item = open(news, BrowXxsqActivity.class);
		waitFor(() -> ShadowToast.showedToast("请先安装好SD卡"));
		waitForToast("获取图片时出现错误!");
		assertEquals("    本周日上午在会所开展义诊，欢迎业主参加。", text(item, R.id.textViewMessage));
	}

	@Test
	public void newsItemThatCannotBeSavedSaysSoAndStaysToBeSavedAgain() throws Exception {
		XxsqActivity news = openTile(loginWy("P001", "z001", "123"), "新  鲜  事", XxsqActivity.class);
		click(news, R.id.imageButtonRight);
		SetXxsqActivity form = open(news, SetXxsqActivity.class);
		type(form, R.id.editTextTitle, "端午活动");
		type(form, R.id.editTextMessage, "端午节会所包粽子。");
		cannotSend(form, "保存失败，请重试!");
	}

	@Test
	public void newsKeepsTheShownPageWhenTheNextFails() throws Exception {
		// Nine items a day older plus the two seeded ones make 11, so there is a page 2 for the
		// helper to fail on.
		for (int i = 0; i < 9; i++) {
			update("insert into xxsq (plotbh, sqjgbh, title, zy, rqzd) values ('P001', 'SQ01', ?, ?, dateadd(day, -1, current_timestamp))", "消息" + i, "消息" + i);
		}
		XxsqActivity news = openTile(loginWy("P001", "z001", "123"), "新  鲜  事", XxsqActivity.class);
		assertEquals(10, rows(list(news), 10).size());
		failedPageKeepsTheShownOne(news, "xxsq", "新鲜事", 1);
	}

	/** Taps the gallery button, hands back the gallery's one picture as the picked one and gives what the form starts then (null: nothing). */
	private static Intent pickFromGallery(SetPostActivity form) {
		// Drains earlier start requests, so that the one read after the tap is the gallery pick
		// and not a leftover.
		while (shadowOf(form).getNextStartedActivityForResult() != null) {
			// those started before
		}
		click(form, R.id.buttonFile);
		Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// The returned URI points at the test's Gallery provider, which decides what the form
		// reads.
		shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/images/1")));
		// A null here means the form started nothing after the pick, which is how a refused
		// picture shows.
		ShadowActivity.IntentForResult next = shadowOf(form).getNextStartedActivityForResult();
		return next == null ? null : next.intent;
	}

	/** A gallery that answers every query with one row of the columns set here. */
	private static class Gallery extends ContentProvider {
		/**
		 * These are static because the framework creates the provider instance, so the tests set
		 * them before each pick.
		 */
		static String[] columns;
		static Object[] row;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(columns);
			cursor.addRow(row);
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/**
	 * Every list screen here keeps its rows in the view with the listViewZl id.
	 */
	private static ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.listViewZl);
	}

	/** The rows the list shows, waited for until there are that many. */
	private static List<Map<String, Object>> rows(ListView list, int count) {
		// Waiting on the exact count avoids reading a list that is still being filled.
		waitFor(() -> records(list).size() == count);
		return records(list);
	}

	/** Opens the vote dialog, taps the given items, presses OK and gives the message shown. */
	private static String choose(BrowVoteActivity activity, Button vote, int... items) {
		vote.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		for (int item : items) {
			shadowOf(dialog).clickOnItem(item);
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A new latest dialog means the activity has answered; that dialog's message is returned.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
		return dialogMessage();
	}
}
