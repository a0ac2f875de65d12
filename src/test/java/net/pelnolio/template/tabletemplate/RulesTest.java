/*
 * Checks DataManager, ADManager, FileManager, DataDownloader and TouchScheme on files written
 * under a JUnit temporary folder, not the served feed. feed writes an XML body after a declaration
 * and returns its file URL, so rewriting the same name is reread at the same URL. item builds an
 * element whose id and name are equal. Before each test the DataManager records are cleared.
 */
package net.pelnolio.template.tabletemplate;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import net.pelnolio.source.FileManager;
import net.pelnolio.touchscheme.TouchScheme;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;

/** The data, download, file and scheme rules, on files of the test's own. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	DataManager data;

	@Before
	public void clear() {
		data = new DataManager(Driver.app());
		// Clears stored records so that ids parsed by another test cannot change update status or
		// saved lists here.
		data.getdatas().clear();
	}

	String feed(String name, String xml) throws Exception {
		File file = new File(folder.getRoot(), name);
		try (FileWriter out = new FileWriter(file)) {
			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml);
		}
		// A file URL lets the managers read the XML without any server.
		return file.toURI().toURL().toString();
	}

	static String item(String id, String date) {
		return "<item id=\"" + id + "\" name=\"" + id + "\" date=\"" + date + "\"/>";
	}

	@Test
	public void anItemIsUpdatedUnlessItsNewDateIsEarlier() throws Exception {
		String day = "2026-01-02 00:00:00";
		String list = feed("list.xml", "<level>" + item("a", day) + item("b", day) + item("c", day) + "</level>");
		data.parseXMLToData(list, "L");
		// After a first parse each item counts as updated, the list id L does not, and an id never
		// parsed also reads as updated.
		assertTrue(data.getDataUpdateStatusByID("a"));
		assertFalse(data.getDataUpdateStatusByID("L"));
		assertTrue(data.getDataUpdateStatusByID("never-parsed"));

		// a moves back a day, b forward a day and c keeps its date. Only the earlier date clears
		// the flag, so an equal date still counts as updated.
		feed("list.xml", "<level>" + item("a", "2026-01-01 00:00:00") + item("b", "2026-01-03 00:00:00") + item("c", day) + "</level>");
		data.setDataUpdateStatusByID("L", true);
		data.parseXMLToData(list, "L");
		assertFalse(data.getDataUpdateStatusByID("a"));
		assertTrue(data.getDataUpdateStatusByID("b"));
		assertTrue(data.getDataUpdateStatusByID("c"));
	}

	@Test
	public void savedRecordsReadBackAndAnIdOutsideTheDataFolderIsRefused() throws Exception {
		data.parseXMLToData(feed("list.xml", "<level slogan=\"s\">" + item("a", "") + item("b", "") + "</level>"), "L");
		data.saveDatasByID("L");
		data.getdatas().clear();
		data.readDatasByID("L");
		// The item list maps each position, as a string, to an id: key 1 is the second item, b.
		assertEquals("b", data.getDataAttrItemListByID("L").get("1"));
		assertEquals("b", data.getDataNameByID("b"));
		assertEquals("s", data.getDataAttrLevelByID("L").get("slogan"));

		// The id climbs out of the data folder. Saving it must create nothing at base/x, while the
		// normal record still lands under data/xml.
		data.getDataAttrItemByID("../x").put("name", "outside");
		data.saveDatasByID("../x");
		String base = new FileManager(Driver.app()).getAppPath(FileManager.TypeAppPath.TypeAppPathData) + "/data";
		assertTrue(new File(base + "/xml/L").isFile());
		assertFalse(new File(base + "/x").exists());
	}

	@Test
	public void adsKeepEveryAttributeAndARepeatedIdKeepsItsPlace() throws Exception {
		String xml = feed("ads.xml", "<level><ad id=\"a1\" case=\"first\" duration=\"4\"/><ad id=\"\" case=\"none\"/>"
				+ "<ad id=\"a2\" case=\"other\"/><ad id=\"a1\" case=\"again\"/></level>");
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml);
		ADManager ads = new ADManager(Driver.app());
		ads.parseXMLDocumentToDatas(doc, "L");
		// Four ad elements give two entries. The empty id is skipped, and the second a1 takes the
		// first one's place at index 0, still ahead of a2.
		assertEquals(2, ads.getDataLengthByID("L"));
		assertEquals("a1", ads.getDataAttrIDByIDAndIndex("L", 0));
		assertEquals("again", ads.getDataAttrCaseByIDAndIndex("L", 0));
		assertEquals("", ads.getDataAttrIconByIDAndIndex("L", 1));
		// The duration is 0 because the later a1 names none: a repeated id replaces all
		// attributes, not only the ones it gives, and a missing icon reads as an empty string.
		assertEquals(0, ads.getDataAttrDurationByIDAndIndex("L", 0));
		// An index past the end returns null rather than throwing.
		assertNull(ads.getDataByIDAndIndex("L", 2));
	}

	@Test
	public void aParseThatFailsLetsTheNextOneRun() throws Exception {
		data.parseXMLToData(feed("list.xml", "<level><item id=\"bad\" endnode=\"x\"/><item id=\"ok\" endnode=\"1\"/></level>"), "L");
		// The endnode x is not a number. The thread below checks that this failure leaves nothing
		// behind that stops a later parse from finishing.
		assertThrows(NumberFormatException.class, () -> data.parseXMLToDataFromIDSource("bad"));
		Thread next = new Thread(() -> data.parseXMLToDataFromIDSource("ok"));
		// The thread is a daemon so that a blocked parse cannot keep the JVM alive; join waits at
		// most 5 s before the liveness check.
		next.setDaemon(true);
		next.start();
		next.join(5000);
		assertFalse(next.isAlive());
	}

	@Test
	public void expiredFilesGoInTheFolderOrTheWholeTree() throws Exception {
		File old = folder.newFile("old");
		File fresh = folder.newFile("fresh");
		File deep = new File(folder.newFolder("sub"), "deep");
		deep.createNewFile();
		// One week is 7 × 24 × 3600 × 1000 = 604,800,000 ms. The long literal keeps 2 * week and
		// the subtraction from the current time in long arithmetic.
		long week = 7L * 24 * 3600 * 1000;
		old.setLastModified(System.currentTimeMillis() - 2 * week);
		deep.setLastModified(System.currentTimeMillis() - 2 * week);
		FileManager files = new FileManager(Driver.app());

		// Without the third argument only files directly in the folder are checked, so the
		// two-week-old deep file in sub survives. With true the tree is walked and that file goes,
		// while the sub folder itself remains.
		files.deleteFileFromDirectoryWhenExpired(folder.getRoot().getPath(), week);
		assertFalse(old.exists());
		assertTrue(fresh.exists());
		assertTrue(deep.exists());
		files.deleteFileFromDirectoryWhenExpired(folder.getRoot().getPath(), week, true);
		assertFalse(deep.exists());
		assertTrue(deep.getParentFile().isDirectory());
	}

	@Test
	public void downloaderQueuesOnceAndKeepsExistingFiles() throws Exception {
		File source = folder.newFile("source.png");
		Files.write(source.toPath(), "new".getBytes());
		File base = folder.newFolder("icons");
		Files.write(new File(base, "kept").toPath(), "old".getBytes());
		DataDownloader downloader = new DataDownloader("test", base.getPath() + "/");
		String url = source.toURI().toString();

		// kept already exists on disk, so putSource accepts it but the download leaves its content
		// as old.
		assertTrue(downloader.putSource("kept", url));
		// With false, a source is queued only if its id is not queued yet. The plain call replaces
		// the queued address, so fetched is loaded from url, not from nowhere.
		assertTrue(downloader.putSource("fetched", "file:/nowhere", false));
		assertFalse(downloader.putSource("fetched", url, false));
		assertTrue(downloader.putSource("fetched", url));
		downloader.startDownload();
		// Polls for at most 100 × 20 ms, about two seconds.
		for (int wait = 0; wait < 100 && !downloader.isFinish(); wait++) Thread.sleep(20);

		assertEquals("old", new String(Files.readAllBytes(new File(base, "kept").toPath())));
		assertEquals("new", new String(Files.readAllBytes(new File(base, "fetched").toPath())));

		// Stopped while its first entry is on the wire, with a new entry queued: the run ends its own.
		File stopped = folder.newFolder("stopped");
		// This base path has no trailing slash, unlike the first downloader's, yet files still
		// land inside stopped.
		DataDownloader second = new DataDownloader("stopped", stopped.getPath());
		// Port 0 picks a free port. The server accepts the first request and holds it open until
		// stopDownload and a new putSource have both run.
		try (ServerSocket server = new ServerSocket(0)) {
			second.putSource("slow", "http://localhost:" + server.getLocalPort() + "/");
			second.putSource("next", url);
			second.startDownload();
			try (Socket slow = server.accept()) {
				second.stopDownload();
				// late is accepted after the stop. The test then checks only that the run finishes
				// and writes slow and next.
				assertTrue(second.putSource("late", url));
				BufferedReader request = new BufferedReader(new InputStreamReader(slow.getInputStream()));
				// Reads request lines up to the blank line that ends the headers before answering,
				// so the reply follows a complete request.
				while (!request.readLine().isEmpty()) {}
				slow.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\nslow".getBytes());
			}
			for (int wait = 0; wait < 100 && !second.isFinish(); wait++) Thread.sleep(20);
		}
		assertTrue(second.isFinish());
		assertEquals("slow", new String(Files.readAllBytes(new File(stopped, "slow").toPath())));
		assertTrue(new File(stopped, "next").exists());
	}

	@Test
	public void touchSchemeNamesThePluginAndGivesTheHttpForm() throws Exception {
		URLStreamHandler handler = new URLStreamHandler() {
			protected URLConnection openConnection(URL url) {
				return null;
			}
		};
		// A handler that does nothing lets URL accept the album scheme, which Java has no handler
		// for.
		URL album = new URL(null, "album://photos:8080/list?id=3", handler);
		assertEquals("album", TouchScheme.getPluginName(album));
		assertEquals("http://photos:8080/list?id=3", TouchScheme.getCurrentURL(album).toString());
		// With no port in the source URL, the http form has none either.
		assertEquals("http://photos/list", TouchScheme.getCurrentURL(new URL(null, "album://photos/list", handler)).toString());
		// A plugin name with nothing behind it gives null, and a null URL gives a null plugin
		// name.
		assertNull(TouchScheme.executePluginFunctionFromURL(album));
		assertNull(TouchScheme.getPluginName(null));
	}
}
