/*
 * Holds a remote entry's name, full path, directory flag and modification time, parsing the time
 * text into a Date when it is built.
 */
package calteLin;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RemoteFileAttrs {
	/**
	 * Matches text such as "Mon Jan 05 10:20:30 UTC 2015" in US English, the form the listing's
	 * time string takes.
	 */
	private final DateFormat LINUX_FORMATTER = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
	private String fileName;
	private String fullFilePath;
	private Date date;
	private boolean isDir;
	
	public RemoteFileAttrs(String fileName, String fullFilePath, String date, boolean isDir) {
		super();
		this.fileName = fileName;
		this.fullFilePath = fullFilePath;
		try {
			// If the text does not parse, date stays null and getDate returns null.
			this.date = LINUX_FORMATTER.parse(date);
		} catch (ParseException e) {
			//Do nothing file has no date
		}
		this.isDir = isDir;
	}
	
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getFullFilePath() {
		return fullFilePath;
	}
	public void setFullFilePath(String fullFilePath) {
		this.fullFilePath = fullFilePath;
	}
	public Date getDate() {
		return date;
	}
	public void setDate(Date date) {
		this.date = date;
	}
	public boolean isDir() {
		return isDir;
	}
	public void setDir(boolean isDir) {
		this.isDir = isDir;
	}
}
