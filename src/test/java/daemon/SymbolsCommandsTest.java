/*
 * Drives the daemon's iOS symbols commands: generating from a template, checking, uploading and
 * deleting. A zip extraction utility is also called directly. All paths lie under
 * DaemonRunning.HOME, and each test uses its own version folder (17.2, 16.1, 15.4) so that the
 * tests do not meet in the shared symbols folder. Several cases check that a destination or
 * version pointing outside the symbols path is refused and leaves nothing behind.
 */
package daemon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import daemon.DaemonRunning.Reply;

import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

class SymbolsCommandsTest {

	/**
	 * Referencing DaemonRunning.HOME starts the daemon. The symbols path sits under that temporary
	 * home.
	 */
	private static final Path SYMBOLS = DaemonRunning.HOME.resolve("dev/Library/Developer/Xcode/iOS DeviceSupport");
	/**
	 * URL-encoded because the path contains spaces and slashes that must reach the daemon as a
	 * single parameter value.
	 */
	private static final String DEST = URLEncoder.encode(SYMBOLS.toString(), StandardCharsets.UTF_8);

	@Test
	void generatesSymbolsFromTheTemplateOnce() throws Exception {
		// The generated Info.plist must carry the Xcode version as Version, and a .finalized
		// marker shows that generation completed.
		assertEquals(200, DaemonRunning.send("command=generate_symbols&dest=" + DEST + "&version=17.2&xcodeVersion=15.1").code);
		NSDictionary info = (NSDictionary) PropertyListParser.parse(SYMBOLS.resolve("17.2/Info.plist").toFile());
		assertEquals("15.1", info.get("Version").toString());
		assertTrue(Files.exists(SYMBOLS.resolve("17.2/.finalized")));

		// A finalized folder for the same version is not overwritten.
		Reply again = DaemonRunning.send("command=generate_symbols&dest=" + DEST + "&version=17.2&xcodeVersion=15.1");
		assertEquals(400, again.code);
		assertTrue(again.body.startsWith("GENERATE_IOS_SYMBOLS: symbols already exist"), again.body);

		Reply check = DaemonRunning.send("command=check_symbols&path=" + DEST + "&version=17.2");
		assertEquals(200, check.code);
		// With a path, check_symbols answers one JSON object. Without one, it answers a JSON
		// array.
		assertEquals("{\"path\":\"" + SYMBOLS + "\",\"exists\":true}", check.body);
		Reply everyone = DaemonRunning.send("command=check_symbols&version=17.2");
		assertEquals(200, everyone.code);
		assertTrue(everyone.body.startsWith("["), everyone.body);
	}

	@Test
	void replacesAPartialFolderAndRefusesDestinationsOutsideTheSymbolsPath() throws Exception {
		// The folder exists without a .finalized marker, as a partial download would leave it.
		// Generation must replace it, and the leftover file must vanish.
		Files.createDirectories(SYMBOLS.resolve("16.1"));
		Files.writeString(SYMBOLS.resolve("16.1/half-downloaded"), "x");
		assertEquals(200, DaemonRunning.send("command=generate_symbols&dest=" + DEST + "&version=16.1&xcodeVersion=15.0").code);
		assertTrue(Files.exists(SYMBOLS.resolve("16.1/.finalized")));
		assertFalse(Files.exists(SYMBOLS.resolve("16.1/half-downloaded")));

		Path elsewhere = DaemonRunning.HOME.resolve("elsewhere");
		// HOME/elsewhere is outside the symbols path. It must be refused, and no folder may be
		// created there.
		Reply refused = DaemonRunning.send("command=generate_symbols&dest=" + elsewhere + "&version=16.1&xcodeVersion=15.0");
		assertEquals(400, refused.code);
		assertTrue(refused.body.contains("Destination path is not valid"), refused.body);
		assertFalse(Files.exists(elsewhere));
	}

	@Test
	void uploadsAndDeletesOnlyWithinTheSymbolsPath() throws Exception {
		Path source = Files.createDirectories(DaemonRunning.HOME.resolve("upload/15.4"));
		Files.writeString(source.resolve("Info.plist"), "x");
		// The source is the parent of the 15.4 folder, so the upload copies version folders into
		// the destination as they are.
		String src = URLEncoder.encode(source.getParent().toString(), StandardCharsets.UTF_8);
		assertEquals(200, DaemonRunning.send("command=upload_symbols&src=" + src + "&dest=" + DEST).code);
		assertTrue(Files.exists(SYMBOLS.resolve("15.4/Info.plist")));
		// The home folder is above the symbols path, so uploading there must be refused.
		assertEquals(400, DaemonRunning.send("command=upload_symbols&src=" + src + "&dest=" + DaemonRunning.HOME).code);

		// The version ".." would resolve to the parent of the symbols folder. It must be refused,
		// and the symbols folder must remain.
		assertEquals(400, DaemonRunning.send("command=delete_symbols&dir=" + DEST + "&version=..").code);
		assertTrue(Files.exists(SYMBOLS));
		assertEquals(200, DaemonRunning.send("command=delete_symbols&dir=" + DEST + "&version=15.4").code);
		assertFalse(Files.exists(SYMBOLS.resolve("15.4")));
	}

	@Test
	void extractsArchivesWhoseFoldersAlreadyExist() throws Exception {
		Path zip = DaemonRunning.HOME.resolve("folders.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip.toFile()))) {
			// "a/b.txt" comes before its own directory entry "a/", so the folder already exists
			// when the directory entry is extracted. The extraction must not fail on it.
			for (String name : new String[] {"a/b.txt", "a/", "c.txt"}) {
				out.putNextEntry(new ZipEntry(name));
				out.write(name.endsWith("/") ? new byte[0] : name.getBytes(StandardCharsets.US_ASCII));
				out.closeEntry();
			}
		}
		Path target = DaemonRunning.HOME.resolve("unzipped");
		utils.Utils.unzipArchive(zip.toFile(), target.toFile());
		assertEquals("a/b.txt", Files.readString(target.resolve("a/b.txt")));
		assertEquals("c.txt", Files.readString(target.resolve("c.txt")));
	}
}
