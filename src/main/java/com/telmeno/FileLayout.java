/*
 * Tracks the directories and the optionally selected .jscx file under external storage.
 * selectFile, selectPath and setAppFolder move the pdb, selected-file and config locations, and
 * the getters report the current ones.
 */
package com.telmeno;

import android.os.Environment;

import java.io.File;

/**
 * Paths under external storage: root ".nao", the app dir at root/telmeno, its config at app/cnf,
 * and pdbs at root/pdbs.
 */
public final class FileLayout {

	private File rootDir; 	
	private File kmlDir;
	private File appDir;
	private File pdbDir;
	private File configDir;
	private File selectedFile;
	private boolean isJscx;
	
	public FileLayout() {
		this.rootDir = new File(Environment.getExternalStorageDirectory(), ".nao");

		// Points at the same directory as rootDir, so getKmlFile resolves to root/nao.kml.
		this.kmlDir = new File(Environment.getExternalStorageDirectory(), ".nao");
		this.appDir = new File(this.rootDir, "telmeno");
		this.pdbDir = new File(this.rootDir, "pdbs");
		
		this.configDir = new File(this.appDir, "cnf");
		this.selectedFile = null;
		this.isJscx = false;
	}

	public final File getKmlFile() {
		return new File(this.kmlDir, "nao.kml");
	}
	
	public final String getSelectedName() {
		String name = null;
		
		if (this.selectedFile == null)
			name = null;
		else 
			name = this.selectedFile.getName();
		
		return name;
	}
	
	/**
	 * Resolves targetFolder relative to external storage. A directory whose only entry is a .jscx
	 * file is expanded to that file: for example, "maps" holding just "site.jscx" becomes
	 * "maps/site.jscx", which selects that file and moves pdbDir to "maps".
	 */
	public final void selectFile(final String targetFolder) {
		if (targetFolder != null) {
			File file = new File(Environment.getExternalStorageDirectory(), targetFolder);
			String folder = targetFolder;
			
			if (file.isDirectory() && file.list().length == 1) {
				if (file.list()[0].contains(".jscx")) 
					folder += ("/" + file.list()[0]);
			}
			
			if (folder.contains(".jscx")) {
				this.isJscx = true;
			} else {
				this.isJscx = false;
			}
			
			// A folder clears the selection and becomes pdbDir; a bare .jscx name with no parent
			// is looked up in the current pdbDir.
			if (!this.isJscx) {
				this.pdbDir = new File(Environment.getExternalStorageDirectory(), folder);
				this.selectedFile = null;
			} else {
				File jscxFile = new File(folder);
				if(jscxFile.getParent() == null) {
					//is stored to default .nao dir
					this.selectedFile = new File(pdbDir, jscxFile.getName());
				} else {
					//is stored in a custom directory
					this.selectedFile = new File(Environment.getExternalStorageDirectory(), folder);
					this.pdbDir = new File(selectedFile.getParent());
				}
			}
				
		}
	}
	
	public final File getRootDir() {
		return this.rootDir;
	}
	
	public final void setAppFolder(final String appFolder) {
		if (appFolder != null && !appFolder.equals("")) {
			this.appDir = new File(this.rootDir, appFolder);
			// Recomputed so that configDir always follows the app folder; null or empty names
			// leave both unchanged.
			this.configDir = new File(this.appDir, "cnf");
		}
	}
	
	public final File getConfigDir() {
		return this.configDir;
	}

	/**
	 * Makes the same choice as selectFile, but uses the path as given rather than under external
	 * storage, and never expands a directory to its single .jscx entry.
	 */
	public final void selectPath(String targetPath) {
		if (targetPath != null) {
			if(targetPath.contains(".jscx")) {
				this.isJscx = true;
			} else {
				this.isJscx = false;
			}

			if (!this.isJscx) {
				this.pdbDir = new File(targetPath);
				this.selectedFile = null;
			} else {
				File jscxFile = new File(targetPath);
				if (jscxFile.getParent() == null) {
					// is stored to default .nao dir
					this.selectedFile = new File(pdbDir, jscxFile.getName());
				} else {
					// is stored in a custom directory
					this.selectedFile = new File(targetPath);
					this.pdbDir = new File(selectedFile.getParent());
				}
			}
		}
	}
	
	public final File getPdbDir() {
		return this.pdbDir;
	}

}
