/*
 * Waits one second, fetches a JSON document from the update URL and reads its "horizonsMD" string,
 * then looks in the working directory for a file whose name contains that string and whose MD5 hex
 * digest equals it. Non-matching files are deleted along the way. A matching file replaces
 * horizons.jar under a versions/horizons folder built from the working directory, and then the
 * source file is deleted. Every failure is printed rather than thrown.
 */
package can.horizons.updater;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.codec.digest.DigestUtils;

public class Updater {

	public static String path = "";
	/**
	 * The system property overrides the default endpoint when it is set.
	 */
	public static final String updateURL = System.getProperty("horizons.updateURL", "https://updates.example/raw/horizonsUpdate");
	
	public static void main(String[] args) {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException ie) {
			ie.printStackTrace();
		}
		try {
			// If getJson fails it returns null, so this call throws and the outer catch ends the
			// run.
			String md = getJson(updateURL).get("horizonsMD").getAsString();
			
			path = new File(".").getCanonicalPath();
			File folder = new File(path);
			if (!folder.exists())
				folder.mkdirs();
			System.out.println(path);
			
			File toCopy = getJarToCopy(md, folder);
			// Target path is built from the working directory with its last 8 characters removed
			File dest = new File(path.substring(0, path.length() - 8) + "/versions/horizons/horizons.jar");
			System.out.println(dest.getAbsolutePath());
			File destParent = dest.getParentFile();
			if (destParent != null)
				destParent.mkdirs();
			// The destination folders already exist at this point, even when no file qualified.
			if (toCopy == null)
				return;
			else if (dest.exists())
				dest.delete();
			Files.copy(toCopy.toPath(), dest.toPath());
			toCopy.delete();
			System.out.println("Completed.");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static File getJarToCopy(String md, File folder) {
		for (File f: folder.listFiles()) {
			if (f.isFile() && !f.getName().contains("updater") && !f.getName().contains("desktop") && !f.getName().contains("project") && !f.getName().contains("classpath")) {
				System.out.println("Expecting md "+md);
				// The first listed file whose name contains md decides the result: it is returned
				// only if its hash matches, otherwise it is deleted and null is returned. Other
				// candidate files are deleted.
				if (f.getName().contains(md)) {
					try {
						if (getMD5(f.getCanonicalPath()).equals(md)) {
							return f;
						} else
							f.delete();
						return null;
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				} else
					f.delete();
			}
		}
		return null;
	}

	public static JsonObject getJson(String surl) {
		try {
			URL url = getUrl(surl);
			URLConnection request = url.openConnection();
			request.connect();
			JsonParser jp = new JsonParser(); 
			// getContent is cast straight to InputStream, so the response must come back as a
			// stream.
			JsonElement root = jp.parse(new InputStreamReader((InputStream) request.getContent())); 
			return root.getAsJsonObject();
		} catch (Exception ex) {
			System.out.println("Error reading json");
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the lowercase hex MD5 of the file's bytes, or an empty string on any error.
	 */
	public static String getMD5(String file) {
		try {
			try (InputStream is = Files.newInputStream(Paths.get(file))) {
				return DigestUtils.md5Hex(is);
			}
		} catch (Exception ex) {ex.printStackTrace();return "";}
	}

	public static URL getUrl(String surl) throws MalformedURLException {
		return new URL(surl);
	}
}
