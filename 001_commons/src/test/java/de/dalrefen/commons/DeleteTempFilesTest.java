/*
 * Checks that DeleteTempFiles, run against a temporary folder set as java.io.tmpdir, deletes an
 * old .swap file but keeps a two-hour-old .swap file and an old file of another kind.
 */
package de.dalrefen.commons;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DeleteTempFilesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void deletesOnlyOldSwapFiles() throws Exception {
		// The test properties set a month, more minutes than fit an int once taken as milliseconds.
		long twoMonthsAgo = System.currentTimeMillis() - 60L * 24 * 60 * 60 * 1000;
		File oldSwap = File.createTempFile("send", ".swap", tmp.getRoot());
		oldSwap.setLastModified(twoMonthsAgo);
		File youngSwap = File.createTempFile("send", ".swap", tmp.getRoot());
		// 2*60*60*1000 is 7,200,000 ms and fits an int; two hours is well under the configured
		// age.
		youngSwap.setLastModified(System.currentTimeMillis() - 2 * 60 * 60 * 1000);
		File oldOther = tmp.newFile("report.txt");
		oldOther.setLastModified(twoMonthsAgo);

		// Set before run so that the cleanup looks in the rule's folder.
		System.setProperty("java.io.tmpdir", tmp.getRoot().getAbsolutePath());
		new DeleteTempFiles().run();

		assertFalse(oldSwap.exists());
		assertTrue(youngSwap.exists());
		assertTrue(oldOther.exists());
	}
}
