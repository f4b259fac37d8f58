/*
 * Stand-in for IBM's JZOS ZFile (z/OS datasets), which no registry serves and which needs z/OS.
 * Only the members EditranData calls. A dataset name such as //'HLQ.DATA' is mapped to the
 * ordinary file HLQ.DATA (leading // and quotes dropped), so the program's z/OS path runs here.
 */
package com.ibm.jzos;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ZFile {

	private final File file;
	private final String mode;

	public ZFile(String name, String mode) throws IOException {
		this.file = toFile(name);
		this.mode = mode;
		if (mode.startsWith("r") && !file.isFile()) {
			throw new IOException("Dataset no encontrado: " + name);
		}
	}

	public InputStream getInputStream() throws IOException {
		return new FileInputStream(file);
	}

	public OutputStream getOutputStream() throws IOException {
		return new FileOutputStream(file, mode.startsWith("a"));
	}

	public static boolean exists(String name) {
		return toFile(name).isFile();
	}

	private static File toFile(String name) {
		String path = name.startsWith("//") ? name.substring(2) : name;
		return new File(path.replace("'", ""));
	}
}
