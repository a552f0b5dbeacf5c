/*
 * Checks the updater's entry point and helpers against real files in a fresh temporary folder. A
 * JSON record holding an MD5 under "horizonsMD" is written to disk and read through a file URI,
 * and jars named after that hash are placed where the updater looks.
 */
package can.horizons.updater;

import static org.junit.Assert.*;

import java.io.File;
import java.net.MalformedURLException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdaterTest {

	// md5 of the bytes "abc"
	static final String MD = "900150983cd24fb0d6963f7d28e17f72";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File write(File folder, String name, String text) throws Exception {
		File f = new File(folder, name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	File record() throws Exception {
		return write(tmp.getRoot(), "record", "{\"horizonsMD\": \"" + MD + "\"}");
	}

	@Test
	public void mainInstallsTheDownloadedJar() throws Exception {
		File updater = tmp.newFolder("game", "updater");
		File jar = write(updater, MD + ".jar", "abc");
		File record = record();
		// Runs Updater's main in a separate JVM with this test's classpath, passing the record's
		// URI as a system property and starting in the updater folder. This lets the test then
		// check the exit code and the resulting files.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Dhorizons.updateURL=" + record.toURI(), Updater.class.getName()).directory(updater).inheritIO().start();
		assertEquals(0, p.waitFor());
		File installed = new File(updater.getParentFile(), "versions/horizons/horizons.jar");
		assertEquals("abc", new String(Files.readAllBytes(installed.toPath()), "UTF-8"));
		assertFalse(jar.exists());
	}

	@Test
	public void getJarToCopyKeepsOnlyAMatchingDownload() throws Exception {
		File folder = tmp.newFolder();
		File own = write(folder, "horizons-updater.jar", "own");
		File stale = write(folder, "old.jar", "old");
		// With no jar named after the hash, the result is null, old.jar is deleted and
		// horizons-updater.jar is kept.
		assertNull(Updater.getJarToCopy(MD, folder));
		assertTrue(own.exists());
		assertFalse(stale.exists());

		// The name matches, but the content "abd" hashes differently, so this file is deleted and
		// null returned.
		File corrupt = write(folder, MD + ".jar", "abd");
		assertNull(Updater.getJarToCopy(MD, folder));
		assertFalse(corrupt.exists());

		File good = write(folder, MD + ".jar", "abc");
		assertEquals(good, Updater.getJarToCopy(MD, folder));
		assertTrue(good.exists());
	}

	@Test
	public void getJsonReadsTheRecordOrGivesNull() throws Exception {
		assertEquals(MD, Updater.getJson(record().toURI().toString()).get("horizonsMD").getAsString());
		// A missing record gives null rather than an exception.
		assertNull(Updater.getJson(new File(tmp.getRoot(), "missing").toURI().toString()));
	}

	@Test
	public void getMD5HashesTheFileOrGivesEmpty() throws Exception {
		assertEquals(MD, Updater.getMD5(write(tmp.getRoot(), "f", "abc").getPath()));
		// An unreadable path gives an empty string, never a hash.
		assertEquals("", Updater.getMD5(new File(tmp.getRoot(), "missing").getPath()));
	}

	@Test(expected = MalformedURLException.class)
	public void getUrlRefusesAnAddressWithoutProtocol() throws Exception {
		// Without a protocol prefix, URL parsing throws.
		Updater.getUrl("updates.example/raw/horizonsUpdate");
	}
}
