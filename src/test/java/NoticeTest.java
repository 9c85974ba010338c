/*
 * Serves a notice file from a temporary folder through a local NoticePortal and sends the game's
 * HTTP there through the proxy system properties. fetchNotice must return the file's text, and
 * after the portal stops it must return the fixed busy message.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class NoticeTest {
	@Test
	public void fetchNoticeReturnsThePortalsNoticeOrTheBusyMessage() throws Exception {
		Phone.start();
		File folder = Files.createTempDirectory("notices").toFile();
		String notice = "\u65B0\u7AE0\u8282\u5DF2\u7ECF\u5F00\u653E\uFF01\nVersion 1.0";
		Files.write(new File(folder, "YOUR_GAME_ID.txt").toPath(), notice.getBytes("UTF-8"));
		HttpServer portal = NoticePortal.start(0, folder);
		// Because the portal acts as the HTTP proxy, every request the game makes goes to it,
		// whatever host it names.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(portal.getAddress().getPort()));
		assertEquals(notice, MIDMain.game.fetchNotice());

		portal.stop(0);
		assertEquals("\u7F51\u7EDC\u5FD9\uFF0C\u8BF7\u7A0D\u5019\u518D\u8BD5!", MIDMain.game.fetchNotice());
	}
}
