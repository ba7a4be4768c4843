package de.dalrefen.commons;

import java.io.IOException;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Eine Aufgabe, die zum Löschen der temporären Daten führt
 */
public class DeleteTask extends TimerTask {
	
	private static final Log LOG = LogFactory.getLog(DeleteTask.class);

	/**
	 * Führt die Aufgaben durch, die regelmäßig ausgeführt werden müssen, hier: Löschen der temp files
	 */
	@Override
	public void run() {
		// Only IOException is caught. Any other exception leaving run() cancels the whole Timer,
		// so no further cleanup runs.
		try {
			DeleteTempFiles dtf = new DeleteTempFiles();
			dtf.run();
		} catch (IOException e) {
			LOG.error("Cannot execute deletion of temp files", e);
		}
	}

}
