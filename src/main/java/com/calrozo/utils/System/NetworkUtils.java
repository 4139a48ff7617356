package com.calrozo.utils.System;

import com.calrozo.utils.Files.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtils {

	/**
	 * Never cleared, so after interrupt() every later read on this instance stops at once.
	 */
	private volatile boolean mIsInterrupted = false;
	private String mLastErrorString = null;
	private boolean mIsError = true;
	/**
	 * Volatile so that getProgress on another thread sees the download thread's counters.
	 */
	private volatile long mBytesReceived = 0;
	private volatile long mContentLength = 0;

	public String sendHttpGet(String endpoint) {

		mIsError = false;

		String response = null;


		BufferedReader reader = null;

		try {
			URL url = new URL(endpoint);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("GET");
			int responseCode = con.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {

				reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
				StringBuffer sb = new StringBuffer();
				String line = "";

				// Interruption returns the text read so far instead of null.
				while ((line = reader.readLine()) != null && !mIsInterrupted) {
					sb.append(line + "\n");
				}

				// Every line, including the last, ends with "\n".
				response = sb.toString();
			} else {
				riseError("Server response code is : " + responseCode);
			}
		} catch(Exception e) {

			riseError("Exception: " + e.getMessage());
			e.printStackTrace();
		} finally {

			if(reader != null) {

				try {

					reader.close();
				} catch (IOException e) {

					riseError("Exception: " + e.getMessage());
					e.printStackTrace();
				}
			}
		}

		// Null when the status is not 200 or an exception occurred; getLastErrorString then holds
		// the cause.
		return response;
	}

	private void riseError(String error) {

		MyLog.e(error);
		mLastErrorString = error;
		mIsError = true;
	}

	public void interrupt() {

		mIsInterrupted = true;
	}


	public String getLastErrorString() {

		return mLastErrorString;
	}

	private static final int BUFFER_SIZE = 4096;

	/**
	 * Downloads a file from a URL
	 * @param fileURL HTTP URL of the file to be downloaded
	 * @param saveDirectory directory the file is saved into
	 */
	public void downloadFile(String fileURL, String saveDirectory)  {

		HttpURLConnection httpConn = null;
		InputStream inputStream = null;
		FileOutputStream outputStream = null;
		try {
			URL url = new URL(fileURL);
			httpConn = (HttpURLConnection) url.openConnection();
			int responseCode = httpConn.getResponseCode();

			// always check HTTP response code first
			if (responseCode == HttpURLConnection.HTTP_OK) {
				String fileName = "";
				String disposition = httpConn.getHeaderField("Content-Disposition");
				String contentType = httpConn.getContentType();
				mContentLength = httpConn.getContentLength();
				mBytesReceived = 0;

				if (disposition != null) {
					// extracts file name from header field
					int index = disposition.indexOf("filename=");
					if (index > 0) {
						// Skips "filename=" (9 chars). A quoted name ends at its closing quote, a bare
						// one at the next ";". For attachment; filename="a.zip" or
						// attachment; filename=a.zip; size=3 this yields a.zip.
						String value = disposition.substring(index + 9).trim();
						int start = value.startsWith("\"") ? 1 : 0;
						int end = start == 1 ? value.indexOf('"', 1) : value.indexOf(';');
						fileName = value.substring(start, end < 0 ? value.length() : end).trim();
					}
				} else {
					// extracts file name from URL
					fileName = fileURL.substring(fileURL.lastIndexOf("/") + 1,
							fileURL.length());
				}

				// opens an output stream to save into file
				String saveFilePath = saveDirectory + File.separator + fileName;

				// Canonical paths resolve "..", so a name like "../x" that leaves saveDirectory is
				// refused.
				if (!isInsideDirectory(new File(saveDirectory + File.separator), new File(saveFilePath))) {
					httpConn.disconnect();
					riseError("Failed to download file " + fileURL + ". Invalid file name: " + fileName);
					return;
				}

				// opens input stream from the HTTP connection
				inputStream = httpConn.getInputStream();

				outputStream = new FileOutputStream(saveFilePath);

				int bytesRead = -1;
				byte[] buffer = new byte[BUFFER_SIZE];
				// An interrupted download leaves the partial file on disk.
				while ((bytesRead = inputStream.read(buffer)) != -1 && !mIsInterrupted) {

					outputStream.write(buffer, 0, bytesRead);
					mBytesReceived += bytesRead;
				}

				outputStream.close();
				inputStream.close();

				httpConn.disconnect();

			} else {
				riseError("Failed to download file " + fileURL + ". Server replied HTTP code: " + responseCode);
			}
		} catch (IOException ex) {

			ex.printStackTrace();
			riseError("Failed to download file " + fileURL + ". Exception: " + ex.toString());
		} finally {
			// After a normal end these are already closed, and closing again does nothing.
			FileUtils.tryCloseStreams(outputStream, inputStream);
			if (httpConn != null) {
				httpConn.disconnect();
			}
		}
	}

	private static boolean isInsideDirectory(File directory, File file) throws IOException {

		String basePath = directory.getCanonicalPath();
		// The trailing separator stops "/d/dl" from accepting "/d/dl2/x". It also makes a name
		// that resolves to the directory itself, such as an empty one, fail.
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

	public float getProgress() {

		// Content length is -1 when the server does not send it, so progress stays 0. Example: 512
		// of 2048 bytes gives 0.25.
		if(mContentLength <= 0) {
			return 0.0f;
		} else {
			return (float)mBytesReceived / (float)mContentLength;
		}
	}
}
