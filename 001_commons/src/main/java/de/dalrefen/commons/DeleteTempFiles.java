package de.dalrefen.commons;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Löscht die temporären Dateien in den temp-Verzeichnissen, deren Namen auf eines der konfigurierten Muster
 * passen und die älter als die konfigurierte Mindestdauer sind.
 */
public class DeleteTempFiles implements Runnable {
	
	private static final Log LOG = LogFactory.getLog(DeleteTempFiles.class);
	
	private RegexpFilter regxpFilter = null;
	private long minFileAge = 0;
	
	/**
	 * Erzeugt ein neues Objekt zum Löschen der temporären Dateien und liest die Properties für die Filter aus
	 */
	public DeleteTempFiles() throws IOException {
		// The properties are read again for every new instance. The stream is closed in finally
		// even if load fails, and a failed close is only logged.
		Properties props = new Properties();
		InputStream istr = DeleteTempFiles.class.getResourceAsStream("DeleteTempFiles.properties");
		try {
			props.load(istr);
		} finally {
			if(istr != null) {
				try {
					istr.close();
				} catch (IOException e) {
					LOG.error("", e);
				}				
			}
		}
		List<String> regexps = new ArrayList<String>();
		// Keys are read as regexp.1, regexp.2, and so on, stopping at the first missing number.
		// With regexp.1 and regexp.3, regexp.3 is never read. With no regexp.1 the list is empty
		// and nothing is deleted.
		for(int i = 1; props.containsKey("regexp."+i); i++) {
			regexps.add(props.getProperty("regexp."+i));
		}
		regxpFilter = new RegexpFilter(regexps);
		// "age" ist in Minuten angegeben, minFileAge in Millisekunden
		minFileAge = (Long.parseLong(props.getProperty("age")) * 1000 * 60);
	}

	/**
	 * Führt das Löschen der temporären Dateien durch
	 */
	@Override
	public void run() {
		for(File tempDir : getTempDirs()) {
			deleteFiles(tempDir);
		}
	}
	
	/**
	 * Löscht alle Dateien im angegebenen Verzeichnis, die das Muster aufweisen UND älter als die Mindestdauer sind. 
	 * @param dir Zu durchsuchendes Verzeichnis
	 */
	private void deleteFiles(File dir) {
		// listFiles returns null when dir is not a directory or cannot be read. That directory is
		// logged and skipped.
		File[] candidates = dir.listFiles(regxpFilter);
		if(candidates == null) {
			LOG.debug("dir.listFiles("+regxpFilter+") lieferte NULL");
			return;
		}
		for (int i = 0; i < candidates.length; i++) {
			// Age is taken separately for each file at check time. lastModified is 0 for a file
			// that vanished meanwhile, which gives a huge age, so delete() is attempted and its
			// failure is logged as a warning.
			long fileAge = System.currentTimeMillis() - candidates[i].lastModified();
			// Strictly greater, so a file exactly minFileAge ms old is kept. With age=60 the limit
			// is 3,600,000 ms.
			if(fileAge  > minFileAge) {
				LOG.debug("Deleting file ("+(fileAge / 1000)+" s old): "+candidates[i].getName());
				if (!candidates[i].delete()) {
					LOG.warn("Cannot delete temporary file " + candidates[i].getAbsolutePath());
				}
			} else {
				LOG.debug("Preserving file due to age " + fileAge + ": " + candidates[i].getName());
			}
		}
	}

	/**
	 * Ermittelt alle zum Durchsuchen in Frage kommenden Verzeichnisse
	 */
	private List<File> getTempDirs() {
		List<File> res = new ArrayList<File>();
		// Unset or empty properties are skipped. If both properties name the same directory, it is
		// scanned twice.
		if(System.getProperties().containsKey("java.io.tmpdir") && !"".equals(System.getProperty("java.io.tmpdir"))) {
			res.add(new File(System.getProperty("java.io.tmpdir")));
		}
		if(System.getProperties().containsKey("jboss.server.temp.dir") && !"".equals(System.getProperty("jboss.server.temp.dir"))) {
			res.add(new File(System.getProperty("jboss.server.temp.dir")));
		}
		return res;
	}

	/**
	 * Value is in milliseconds, not in the minutes used in the properties.
	 */
	long getMinFileAge() {
		return minFileAge;
	}

	void setMinFileAge(int minFileAge) {
		this.minFileAge = minFileAge;
	}

}
