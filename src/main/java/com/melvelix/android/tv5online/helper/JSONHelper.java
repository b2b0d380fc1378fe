/*
 * Loads a text file from the app's assets into one string, dropping line breaks as lines are
 * joined. getJsonData opens the asset and hands the stream to getStringFromInputStream, which
 * reads it and closes it.
 */
package com.melvelix.android.tv5online.helper;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class JSONHelper {

	/**
	 * Returns null when the asset cannot be opened; the error is only printed.
	 */
	public String getJsonData(Context mContext, String fileName) {
		String jsonData = null;
		InputStream inputStream;

		try {
			inputStream = mContext.getAssets().open(fileName);
			jsonData = getStringFromInputStream(inputStream);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return jsonData;
	}

	/**
	 * A read error partway through returns the text read up to that point.
	 */
	private String getStringFromInputStream(InputStream inputStream) {
		StringBuilder sb = new StringBuilder();
		BufferedReader br = null;

		try {
			br = new BufferedReader(new InputStreamReader(inputStream));
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return sb.toString();
	}
}
