/*
 * Lists a remote directory over the SFTP channel taken from the connection and turns its entries
 * into RemoteFileAttrs records. Each navigation method changes the channel's working directory and
 * then caches a listing of it in ls, which getDirectoryStructure later filters by the current
 * visibility level. A navigation method must run before getDirectoryStructure, because ls stays
 * null until one does.
 */
package calteLin;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpException;

import java.util.ArrayList;
import java.util.List;

import util.SshConnection;

public class DirectoryBuilder {
	public enum VISIBILITY {FILES_ONLY, FOLDERS_ONLY, ALL}
	SshConnection connection;
	List<ChannelSftp.LsEntry> ls;
	List<RemoteFileAttrs> remoteFiles;
	private ChannelSftp sftpChannel;
	private VISIBILITY visibilityLevel;
	
	public DirectoryBuilder(SshConnection connection, VISIBILITY visibilityLevel) {
		this.connection = connection;
		this.sftpChannel = connection.getChannel();
		this.visibilityLevel = visibilityLevel;
	}
	public VISIBILITY getVisibilityLevel() {
		return visibilityLevel;
	}
	public void setVisibilityLevel(VISIBILITY visibilityLevel) {
		this.visibilityLevel = visibilityLevel;
	}
	
	/**
	 * Builds a new list on each call from the listing cached by the last navigation, so it goes
	 * stale if the remote directory changes in between.
	 */
	public List<RemoteFileAttrs> getDirectoryStructure() throws SftpException {	
		remoteFiles = new ArrayList<>();
		for(ChannelSftp.LsEntry e : ls) {
			// Skips every name starting with a dot, which drops hidden entries as well as "." and
			// "..".
			if (e.getFilename().charAt(0) != '.') {
				if (visibilityLevel == VISIBILITY.ALL) {
					// The full path joins the working directory and the name, e.g. pwd "/home/u"
					// gives "/home/u/" + "a.txt" = "/home/u/a.txt".
					remoteFiles.add(new RemoteFileAttrs(e.getFilename(), getCurrentPath() + e.getFilename(), e.getAttrs().getMtimeString(), e.getAttrs().isDir()));
				}
				else if (visibilityLevel == VISIBILITY.FILES_ONLY) {
					if (!e.getAttrs().isDir()) {
						remoteFiles.add(new RemoteFileAttrs(e.getFilename(), getCurrentPath() + e.getFilename(), e.getAttrs().getMtimeString(), e.getAttrs().isDir()));
					}
				}
				else if (visibilityLevel == VISIBILITY.FOLDERS_ONLY) {
					if (e.getAttrs().isDir()) {
						remoteFiles.add(new RemoteFileAttrs(e.getFilename(), getCurrentPath() + e.getFilename(), e.getAttrs().getMtimeString(), e.getAttrs().isDir()));
					}
				}
			}
		}
		return remoteFiles;
	}

	public void goToHomeDir() throws SftpException {
		sftpChannel.cd(connection.getPath());
		ls = sftpChannel.ls(".");
	}
	
	public void goToDir(String dir) throws SftpException {
		// Going to the base path first makes dir resolve against the connection's path, not
		// wherever the channel currently is.
		sftpChannel.cd(connection.getPath());
		sftpChannel.cd(dir);
		ls = sftpChannel.ls(".");
	}

	public void changeDirectory(String folderName) throws SftpException {
		sftpChannel.cd(getCurrentPath() + "/" + folderName);
		ls = sftpChannel.ls(".");
	}

	public void goBack() throws SftpException {
		sftpChannel.cd("..");
		ls = sftpChannel.ls(".");
	}

	public String getCurrentPath() throws SftpException {
		return sftpChannel.pwd() + "/";
	}
}
