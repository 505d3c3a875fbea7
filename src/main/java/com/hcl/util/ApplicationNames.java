package com.hcl.util;

import java.util.ArrayList;
import java.util.List;

public class ApplicationNames {

	/**
	 * List of applications for parsing log files.
	 * @return applicationList
	 */
	public static List<String> loadApplicationsList(){

		List<String> applicationList = new ArrayList<String>();
		
		// Each name becomes a report directory name and part of the log path.
		applicationList.add("Alfresco Enterprise");
		applicationList.add("B2B-Batch");
		
		return applicationList;
	}
}
