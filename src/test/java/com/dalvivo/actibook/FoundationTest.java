/*
 * Robolectric tests that run the library against Android's emulated file system. They cover the
 * XML parsers on files written to the cache directory, the history and bookmark models taken from
 * getInstance, and FileCache saves with encryption, including saves whose input breaks partway.
 * Each test starts from TestSupport.resetModels, so model state from one test does not carry into
 * the next.
 */
package com.dalvivo.actibook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.dalvivo.actibook.entity.Book;
import com.dalvivo.actibook.entity.Bookmark;
import com.dalvivo.actibook.entity.HistoryBook;
import com.dalvivo.actibook.entity.Link;
import com.dalvivo.actibook.entity.PageLink;
import com.dalvivo.actibook.model.BookmarkModel;
import com.dalvivo.actibook.model.HistoryBookModel;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.Storage;
import com.dalvivo.actibook.util.xmlparser.BookXMLParser;
import com.dalvivo.actibook.util.xmlparser.LinkXMLParser;
import com.dalvivo.actibook.util.xmlparser.PageLinkXMLParser;
import com.ixrenex.ixrenex.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Scanner;

/** The viewer library's parsers, the history model and the encrypted cache (issue 3). */
@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

	private Context mContext;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetModels();
		mContext = RuntimeEnvironment.getApplication();
	}

	/**
	 * Writes the text as UTF-8 into the app's cache directory and returns the path, which is what
	 * the parsers take.
	 */
	private String write(String name, String xml) throws Exception {
		File f = new File(mContext.getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(xml.getBytes("UTF-8"));
		out.close();
		return f.getPath();
	}

	@Test
	public void parsersReadTheBookFiles() throws Exception {
		// The empty toright and download elements act as flags, so their presence alone must make
		// the getters true; total comes back as the string "3".
		ArrayList<Book> books = new BookXMLParser().parse(write("ibook.xml",
				"<book><name>b1</name><title>Sample</title><total>3</total><w>768</w><h>1024</h>"
						+ "<update>r1</update><toright/><download/></book>"), null, false);
		assertEquals("Sample", books.get(0).getTitle());
		assertEquals("3", books.get(0).getTotal());
		assertTrue(books.get(0).getToRight());
		assertTrue(books.get(0).getIsHavingDownloadMode());

		ArrayList<Link> links = new LinkXMLParser().parse(write("link.xml",
				"<Links><Link Page=\"2\" Title=\"Web\" URL=\"http://a.example/?x=1&y=2\" Kind=\"1\"/></Links>"), null, false);
		assertEquals(1, links.size());
		assertEquals("http://a.example/?x=1&y=2", links.get(0).getUrl());
		assertEquals(1, links.get(0).getKind());

		ArrayList<PageLink> areas = new PageLinkXMLParser().parse(write("pagelink.xml",
				"<Links><Link Page=\"1\" Title=\"p3\" URL=\"3\" Kind=\"0\" X=\"10\" Y=\"20\" W=\"30\" H=\"40\" Auto=\"YES\"/></Links>"),
				null, false);
		// For a page link, URL holds the target page number as text.
		assertEquals(3, Integer.parseInt(areas.get(0).getUrl()));
		assertEquals(30f, areas.get(0).getW(), 0f);
		assertTrue(areas.get(0).isAuto());
	}

	@Test
	public void historyBookModelStoresFindsUpdatesAndDeletes() {
		HistoryBookModel model = HistoryBookModel.getInstance(mContext);
		HistoryBook book = new HistoryBook();
		book.setId("b1");
		book.setCsid(1);
		book.setTitle("First");
		book.setBookGroupId(0);
		book.setSortNo(1);
		book.setIsInBookShelf(true);
		assertTrue(model.insertOrUpdateHistoryBook(book));
		assertEquals("First", model.getHistoryBookByBookId("b1", 1).getTitle());
		// The same id with another csid is a different book, so nothing is found.
		assertNull(model.getHistoryBookByBookId("b1", 2));

		book.setTitle("Second");
		// A second save with the same id and csid updates the record and leaves one book; the
		// search on shelf 0 must match part of the new title.
		model.insertOrUpdateHistoryBook(book);
		assertEquals(1, model.getHistoryBooks().size());
		assertEquals(1, model.getSearchResultCountInBookShelf(0, "Sec"));

		// After the delete from shelf 0, the record itself can no longer be found.
		model.deleteHistoryBookFromBookShelf(model.getHistoryBookByBookId("b1", 1), 0);
		assertNull(model.getHistoryBookByBookId("b1", 1));
	}

	@Test
	public void bookmarkModelFindsTheBookmarkOfAPage() {
		BookmarkModel model = BookmarkModel.getInstance(mContext);
		Bookmark mark = new Bookmark();
		mark.setBookUrl("http://www.ebook-portal.example/books/book1/");
		mark.setBookId("book1");
		mark.setBookCsid(1);
		mark.setPageNum(2);
		mark.setPageName("2");
		assertTrue(model.addBookmark(mark));
		// A bookmark is found by book id, csid and page number; another page finds none.
		assertEquals(2, model.getBookmark("book1", 1, 2).getPageNum());
		assertNull(model.getBookmark("book1", 1, 3));
	}

	@Test
	public void fileCacheEncryptsOnExternalStorage() throws Exception {
		File dir = new File(Storage.SD_CARD_DIR);
		dir.mkdirs();
		String path = new File(dir, "secret.xml").getPath();
		byte[] text = "<book><title>Secret</title></book>".getBytes("UTF-8");
		// Saved with the key and the flag true, the file on disk must not contain the plain text,
		// yet reading it back with the same key and flag must return all of it.
		FileCache.saveInputStream(path, new ByteArrayInputStream(text), "device-key", true);

		assertFalse(new String(Files.readAllBytes(new File(path).toPath()), "UTF-8").contains("Secret"));
		InputStream in = FileCache.getInputStream(path, "device-key", true);
		assertNotNull(in);
		// With \A as the delimiter, next returns the whole stream as one token.
		assertEquals(new String(text, "UTF-8"), new Scanner(in, "UTF-8").useDelimiter("\\A").next());
	}

	@Test
	public void brokenDownloadsLeaveNoCachedFile() throws Exception {
		File dir = new File(Storage.SD_CARD_DIR);
		dir.mkdirs();
		// The connection drops after 300 bytes.
		InputStream broken = new SequenceInputStream(new ByteArrayInputStream(new byte[300]), new InputStream() {
			public int read() throws IOException {
				throw new IOException("connection reset");
			}
		});
		String music = new File(dir, "music.mp3").getPath();
		try {
			// fail throws AssertionError, which is an Error, so this catch of Exception does not
			// hide it; any exception from the save passes.
			FileCache.saveInputStream(music, broken, "device-key", true);
			fail("broken save reported as done");
		} catch (Exception expected) {
		}
		// After the failure, no file may remain under the name.
		assertFalse(FileCache.isExists(music));
		// Saved without encryption, a broken stream is closed by the failed save as well.
		final boolean[] closed = {false};
		try {
			FileCache.saveInputStream(new File(dir, "plain.mp3").getPath(), new InputStream() {
				public int read() throws IOException {
					throw new IOException("connection reset");
				}
				public void close() {
					closed[0] = true;
				}
			}, "device-key", false);
			fail("broken save reported as done");
		} catch (IOException expected) {
		}
		assertTrue(closed[0]);

		// The server stops in the middle of the XML.
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		new Thread() {
			public void run() {
				try {
					Socket s = server.accept();
					// The request is read before the answer is sent, so the client is not cut off
					// while it is still sending.
					s.getInputStream().read(new byte[4096]);
					// The chunk size 3e8 is hex for 1000 bytes, but only six bytes follow before
					// the socket closes, so the body ends early.
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n3e8\r\n<book>".getBytes("UTF-8"));
					s.close();
				} catch (IOException e) {
				}
			}
		}.start();
		String xml = new File(dir, "ibook.xml").getPath();
		try {
			FileCache.saveXMLFile(xml, "http://127.0.0.1:" + server.getLocalPort() + "/ibook.xml", "device-key", true);
			fail("broken download reported as done");
		} catch (IOException expected) {
		}
		server.close();
		assertFalse(FileCache.isExists(xml));
	}
}
