package com.hcl;

import com.hcl.util.ApplicationNames;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class RegExPatternCheckApplication {

	public static void main(String[] args) throws IOException {

		SpringApplication.run(RegExPatternCheckApplication.class, args);

		// Step-1: Load properties from configfile
		loadConfigLocationProperties();

		// The path to the main properties file comes from the JVM system property
		// config.properties.file.
		String configFileLocation = System.getProperty("config.properties.file");

		Properties configProperties = loadConfigProperties(configFileLocation);

		// configtype is a comma-separated list. Each entry picks its own pattern file and report,
		// and surrounding spaces are kept.
		String[] configTypes = configProperties.getProperty("configtype").split(",");

		//Step-2: Get the list of applications and process their logs for each config type.
		List<String> applicationsList = ApplicationNames.loadApplicationsList();

		// Each application is processed against every config type.
		applicationsList.forEach(aplnName -> {
			System.out.println("Apln process starting for  " + aplnName);
			for (String appDataType : configTypes) {
				try {
					processAplnLogs(configProperties, aplnName, appDataType);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	public static Properties loadConfigProperties(String configFileLocation) throws IOException {
		Properties aplnConfigTypeProps = null;
		// FileInputStream will close automatically even any exception occurs.
		try (InputStream input = new FileInputStream(configFileLocation)) {
			// Create Properties object
			aplnConfigTypeProps = new Properties();

			// load a properties file
			aplnConfigTypeProps.load(input);
		}
		return aplnConfigTypeProps;
	}

	public static Properties loadConfigLocationProperties() throws IOException {
		Properties aplnConfigTypeProps = null;
		// FileInputStream will close automatically even any exception occurs.
		try (InputStream input = new FileInputStream(System.getProperty("configfile"))) {

			// Create Properties object
			aplnConfigTypeProps = new Properties();

			// load a properties file
			aplnConfigTypeProps.load(input);
		}
		return aplnConfigTypeProps;
	}

	public static void processAplnLogs(Properties properties, String aplnName, String appDataType) throws IOException {

		String reportPath = properties.getProperty("log.file.reports");
		// loading actual log location ( static part)
		String logPath1 = properties.getProperty("log.file.location.path1");
		String logPath2 = properties.getProperty("log.file.location.path2");
		String logPath3 = properties.getProperty("log.file.location.path3");

		// Creating a File object
		// in report root by application name
		File appNameDir = new File(reportPath + "//" + aplnName);

		// mkdir creates only the last directory level. It returns false when the directory already
		// exists, and that result is ignored.
		appNameDir.mkdir();

		// Step1: Get the list of files from location.
		String logFileRootPath = properties.getProperty("log.file.location"); // Home location of the source logs to be
																				// parsed.

		String logFilePath = logFileRootPath.concat(logPath1).concat(" " + logPath2 + "\\").concat(aplnName)
				.concat("\\" + logPath3);
		// With path1 "A", path2 "B" and path3 "C", the result is root + "A B\" + aplnName + "\C".
		File logFolder = new File(logFilePath);
		// Array of files and directory
		File[] logFilesList = logFolder.listFiles();
		// listFiles gives null when the folder is missing or cannot be read.
		if (logFilesList == null) {
			throw new FileNotFoundException(logFilePath + " (not a readable folder)");
		}

		// The pattern file depends only on the type, so it is resolved once for all log files.
		Path patternFileName = getRegExPatternFilePath(properties, appDataType);

		// For each log file we need to generate report.

		for (File logFile : logFilesList) {

			String logFileName = logFile.getName();
			// The name carries no log file name, so every log file of one application and type
			// goes into the same report.
			String reportFileName = aplnName + "-" + appDataType + "-non-complaince-report.txt";

			String filenameToWrite = appNameDir.toString() + "\\" + reportFileName;

			// Step2: Get the regExPatterns from regex.pattern.file.path
			// They are read before the report is opened, so a missing pattern file leaves no report.
			HashMap<String, String> regExPatternMap = getPatternList(readProperties(patternFileName));

			// Append mode keeps earlier sections, including those from previous runs.
			BufferedWriter bufWriter = new BufferedWriter(new FileWriter(filenameToWrite, true));
			try {
				bufWriter.write("==================================================");
				bufWriter.newLine();

				String logHeaderMsg = "Report generated from LOG file :: " + logFileName + " for application " + aplnName;
				bufWriter.write(logHeaderMsg);
				bufWriter.newLine();

				bufWriter.write("==================================================");
				bufWriter.newLine();

				// Step3: For Each regExPattern search the log file and write the matches to
				// the report file.

					regExPatternMap.forEach((key, value) -> {
						// A failing pattern is printed and skipped, and the remaining patterns still
						// run against this log file.
						try {
							findPattern(key, value, new File(logFile.getAbsolutePath()), filenameToWrite, bufWriter);
						} catch (Exception e) {
							e.printStackTrace();
						}
					});
			} finally {
				// Close the stream, also when writing the report fails.
				bufWriter.close();
			}
		}

	}

	public static Path getRegExPatternFilePath(Properties properties, String appDataType) {

		String regExPath = properties.getProperty("regex.pattern.file.path");
		// For example, type "Error" gives "error-regex-pattrens.properties".
		String regExPatternFile = appDataType.toLowerCase().concat("-regex-pattrens.properties");
		return Paths.get(regExPath.concat("\\" + regExPatternFile));
	}

	/**
	 * Writes every line of the log file that fully matches the pattern to the
	 * report, followed by a summary line when there is at least one match.
	 * 
	 * @param regExPatternKey
	 * @param regExPattern
	 * @param sourceLogFile
	 * @param fileNameToWrite
	 * @param bufWriter
	 * @return the line numbers of the matching lines
	 * @throws IOException
	 */
	public static ArrayList<Integer> findPattern(Object regExPatternKey, Object regExPattern, File sourceLogFile,
			String fileNameToWrite, BufferedWriter bufWriter) throws IOException {
		String inputLine;
		int count = 0;
		String regEx = regExPattern.toString();
		// Compiled before the log file is opened, so a pattern that does not compile leaves no reader open.
		Pattern pattern = Pattern.compile(regEx);

		// Lines are counted from 1 as they are read.
		LineNumberReader rdr = new LineNumberReader(new FileReader(sourceLogFile));
		ArrayList<Integer> results = new ArrayList<Integer>();
		try {
			while ((inputLine = rdr.readLine()) != null) {
				Matcher m = pattern.matcher(inputLine);
				// matches() needs the whole line to fit the pattern, not just a part of it.
				boolean found = m.matches();
				if (found) {
					// After readLine, getLineNumber is the 1-based number of the line just read.
					results.add(rdr.getLineNumber());
					count++;
					bufWriter.write(inputLine);
					bufWriter.newLine();
				}

			}
			// The summary is written only when there is at least one match, so a pattern with no
			// hits leaves nothing in the report.
			if (count > 0) {
				String msg = regExPatternKey + " Pattern found " + count + " time(s) at line(s) " + results;
				bufWriter.write(msg);
				bufWriter.newLine();
			}

		} finally {
			// The reader is closed even when writing to the report fails.
			rdr.close();
		}
		return results;
	}

	public static Properties readProperties(Path patternFileName) throws IOException {
		FileInputStream fis = null;
		Properties props = null;

		try {
			// Read properties file.
			fis = new FileInputStream(new File(patternFileName.toString()));
			props = new Properties();
			props.load(fis);
		} finally {
			if (fis != null) {
				fis.close();
			}
		}
		// A file that cannot be opened or read throws to the caller.
		return props;
	}

	public static HashMap<String, String> getPatternList(Properties prop) {
		// Properties is a Map of Object to Object. The raw cast lets it be copied as String to
		// String without a check.
		Map map = prop;
		return new HashMap<String, String>(map);
	}
}
