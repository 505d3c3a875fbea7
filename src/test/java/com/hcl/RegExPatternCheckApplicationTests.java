/*
 * Tests the regex log checker end to end: each test builds pattern files, per-application log
 * folders and a config file under a fresh temporary directory, then either runs the application or
 * calls its static helpers directly, and compares the report text that comes back. A pattern file
 * maps a pattern name to a regex. Each log line that matches a regex as a whole is echoed into the
 * report, followed by a summary with its 1-based line numbers. The tests also check that a failing
 * pattern, type or log folder is skipped without stopping the others, and that a bad regex leaves
 * no file open.
 */
package com.hcl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.regex.PatternSyntaxException;

import com.sun.management.UnixOperatingSystemMXBean;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RegExPatternCheckApplicationTests {

	@TempDir
	Path root;

	@Test
	void runReportsEveryLogFileOfEveryApplicationAndType() throws IOException {
		write(patternFile("error"), "ERR=ERROR .*\n");
		write(patternFile("warn"), "WARN=WARN .*\n");
		write(logFolder("Alfresco Enterprise").resolve("a.log"), "INFO ok\nERROR one\nWARN two\nERROR three\n");
		write(logFolder("Alfresco Enterprise").resolve("b.log"), "ERROR four\n");
		write(logFolder("B2B-Batch").resolve("c.log"), "WARN five\n");

		// The report names keep the type's case ("Error"), but the pattern files above are named
		// in lower case, so the lookup must lowercase the type.
		run("Error,Warn");

		String alfrescoErrors = report("Alfresco Enterprise", "Error");
		assertTrue(alfrescoErrors.contains(header("a.log", "Alfresco Enterprise")
				+ "ERROR one\nERROR three\nERR Pattern found 2 time(s) at line(s) [2, 4]\n"));
		assertTrue(alfrescoErrors.contains(header("b.log", "Alfresco Enterprise")
				+ "ERROR four\nERR Pattern found 1 time(s) at line(s) [1]\n"));
		// Splitting on the header text gives one more piece than there are headers, so this
		// expects exactly two report sections, one for a.log and one for b.log.
		assertEquals(2, alfrescoErrors.split("Report generated").length - 1);
		assertTrue(report("Alfresco Enterprise", "Warn").contains(header("a.log", "Alfresco Enterprise")
				+ "WARN two\nWARN Pattern found 1 time(s) at line(s) [3]\n"));
		// A log with no hits still gets its header, so this application's Error report is the
		// header alone.
		assertEquals(header("c.log", "B2B-Batch"), report("B2B-Batch", "Error"));
		assertEquals(header("c.log", "B2B-Batch") + "WARN five\nWARN Pattern found 1 time(s) at line(s) [1]\n",
				report("B2B-Batch", "Warn"));
	}

	@Test
	void onlyWholeLinesMatchAndPatternWithoutHitsWritesNothing() throws IOException {
		Path log = write(root.resolve("x.log"), "ERROR one\nan ERROR two\n");
		StringWriter out = new StringWriter();
		BufferedWriter writer = new BufferedWriter(out);

		assertEquals(List.of(1), RegExPatternCheckApplication.findPattern("ERR", "ERROR .*", log.toFile(), "", writer));
		assertEquals(List.of(), RegExPatternCheckApplication.findPattern("FATAL", "FATAL .*", log.toFile(), "", writer));
		writer.flush();
		// Only the ERR hit appears, which shows that a pattern with no hits writes neither lines
		// nor a summary; the flush is needed first because the BufferedWriter holds the text.
		assertEquals("ERROR one\nERR Pattern found 1 time(s) at line(s) [1]\n", out.toString());

		// A pattern that does not compile leaves the log file closed.
		UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		// The cast works only on Unix-like JVMs, and the descriptor count taken before the failing
		// call must equal the one taken after it.
		long openFiles = os.getOpenFileDescriptorCount();
		assertThrows(PatternSyntaxException.class,
				() -> RegExPatternCheckApplication.findPattern("BAD", "ERROR (", log.toFile(), "", writer));
		assertEquals(openFiles, os.getOpenFileDescriptorCount());
	}

	@Test
	void failingPatternTypeOrLogFolderDoesNotStopTheRest() throws IOException {
		// No pattern file for type Missing, no log folder for Alfresco Enterprise.
		write(patternFile("error"), "BAD=ERROR (\nERR=ERROR .*\n");
		write(logFolder("B2B-Batch").resolve("c.log"), "ERROR five\n");

		// The Missing type fails first, yet Error still runs for the application whose folder
		// exists, and within it the BAD regex does not stop ERR.
		run("Missing,Error");

		assertEquals(header("c.log", "B2B-Batch") + "ERROR five\nERR Pattern found 1 time(s) at line(s) [1]\n",
				report("B2B-Batch", "Error"));
		assertThrows(NoSuchFileException.class, () -> report("B2B-Batch", "Missing"));

		Properties config = RegExPatternCheckApplication.loadConfigProperties(root.resolve("config.properties").toString());
		// Called directly, both a missing pattern file and a missing log folder throw, so the run
		// above must be catching these for each type and application.
		assertThrows(FileNotFoundException.class,
				() -> RegExPatternCheckApplication.processAplnLogs(config, "B2B-Batch", "Missing"));
		assertThrows(FileNotFoundException.class,
				() -> RegExPatternCheckApplication.processAplnLogs(config, "Alfresco Enterprise", "Error"));
	}

	private void run(String types) throws IOException {
		// Reports are written to a file directly under this folder, so it must exist before main
		// runs.
		Files.createDirectories(root.resolve("reports"));
		Path config = write(root.resolve("config.properties"), "configtype=" + types
				+ "\nlog.file.reports=" + root.resolve("reports")
				+ "\nlog.file.location=" + root + "/\nlog.file.location.path1=app\nlog.file.location.path2=logs"
				+ "\nlog.file.location.path3=current\nregex.pattern.file.path=" + root.resolve("patterns") + "\n");
		System.setProperty("configfile", config.toString());
		System.setProperty("config.properties.file", config.toString());
		// main gets no arguments, so the config path reaches it only through the system properties
		// set above.
		RegExPatternCheckApplication.main(new String[0]);
	}

	// The same joins as the code: on Linux each "\\" stays part of one file name.
	private Path patternFile(String type) {
		return root.resolve("patterns\\" + type + "-regex-pattrens.properties");
	}

	private Path logFolder(String aplnName) {
		// Mirrors the config: the location, then path1 and path2 joined by a space, then the
		// application name and path3.
		return root.resolve("app logs\\" + aplnName + "\\current");
	}

	private String report(String aplnName, String type) throws IOException {
		return Files.readString(root.resolve("reports").resolve(aplnName + "\\" + aplnName + "-" + type
				+ "-non-complaince-report.txt"));
	}

	private static String header(String logFileName, String aplnName) {
		String line = "==================================================\n";
		return line + "Report generated from LOG file :: " + logFileName + " for application " + aplnName + "\n" + line;
	}

	/**
	 * Creates any missing parent folders and returns the written path so callers can reuse it.
	 */
	private static Path write(Path file, String text) throws IOException {
		Files.createDirectories(file.getParent());
		return Files.writeString(file, text);
	}
}
