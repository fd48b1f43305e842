/*
 * Classifies the device's CPU vendor by reading the Hardware line of /proc/cpuinfo and matching
 * the start of its value against known prefixes. A missing file, a read error or no matching line
 * yields the unknown model rather than an exception.
 */
package com.wf.wfbattery.Cpu;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class DeviceModelIdentifier {
	private static final String TAG = "DeviceModelIdentifier";

	private static final boolean DEBUG = false;

	//what we want to know from /proc/cpuinfo
	private static final String CPUINFO_FILE = "/proc/cpuinfo"; //file to read
	private static final String CPUINFO_PREFIX_HARDWARE = "Hardware"; //key for this item
	private static final String CPUINFO_TOKEN = ":"; //separator between key and value

	private static final String CPUINFO_TYPE_QUALCOMM = "Qualcomm";
	/**
	 * Matched as a prefix, so any hardware value that starts with these two letters counts.
	 */
	private static final String CPUINFO_TYPE_MTK = "MT"; //not "MTK" !
	private static final String CPUINFO_TYPE_HISILICON = "Hisilicon";

	public enum CPUModel {
		CPU_MODEL_QUALCOMM,
		CPU_MODEL_MTK,
		CPU_MODEL_HISILICON,
		CPU_MODEL_UNKNOWN
	}

	/**
	 * Matching is case-sensitive and by prefix, so for example a value of "qcom" falls through to
	 * unknown.
	 */
	public static CPUModel getCpuModel() {
		String model;
		model = parseModelFromCpuInfo();
		if (model == null) {
			return CPUModel.CPU_MODEL_UNKNOWN;
		}
		if(model.startsWith(CPUINFO_TYPE_QUALCOMM)){
			return CPUModel.CPU_MODEL_QUALCOMM;
		} else if (model.startsWith(CPUINFO_TYPE_MTK)){
			return CPUModel.CPU_MODEL_MTK;
		} else if (model.startsWith(CPUINFO_TYPE_HISILICON)){
			return CPUModel.CPU_MODEL_HISILICON;
		} else {
			return CPUModel.CPU_MODEL_UNKNOWN;
		}
	}


	private static String parseModelFromCpuInfo() {
		String model = null;
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(CPUINFO_FILE));
			String line;
			while ((line = br.readLine()) != null) {
				// Takes the first Hardware line that has a value, then stops reading.
				if (line.startsWith(CPUINFO_PREFIX_HARDWARE)) {
					// Example: "Hardware\t: Qualcomm MSM8974" splits into two parts, and the
					// second is trimmed to "Qualcomm MSM8974"; a value with a further colon keeps
					// only the text before it.
					String[] array = line.split(CPUINFO_TOKEN);
					// A Hardware line without a colon is skipped and the search goes on.
					if(array.length >= 2)
					{ 
						model = array[1].trim();
						Log.i(TAG, "CPU type found! \"" + model + "\"");
						break;
					}
				}
			}
		} catch (FileNotFoundException e) {
			Log.w(TAG, "the file " + CPUINFO_FILE + " is not found!");
		} catch(IOException e) {
			Log.w(TAG, "IOException happens. It may fail to read the file " + CPUINFO_FILE);
			e.printStackTrace();
		} finally {
			// Errors on close are swallowed so they cannot replace the returned result.
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
		}
		return model;
	}

}
