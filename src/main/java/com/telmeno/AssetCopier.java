/*
 * Copies files out of the app's packaged assets onto the file system, and offers static helpers
 * for plain file copy, directory creation and deletion. Instance methods use the AssetManager
 * taken from the context at construction and do nothing without one. copyAssetAllDirectories walks
 * the asset tree recursively, creating each directory before copying the files beneath it through
 * copyAssetFile, while copyAssetDirectory copies a single level. Errors are logged through Logger
 * rather than thrown, so callers get no signal of success or failure.
 */
package com.telmeno;

import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetCopier {

	/**
	 * Null when the constructor got no context. Every instance method checks it and then does
	 * nothing, while the static helpers never use it.
	 */
	private AssetManager assets;
	/**
	 * Computed once when the class loads, as the external storage root with a trailing slash so
	 * that names can be appended directly.
	 */
	public static final String SDCARD_PATH = Environment.getExternalStorageDirectory().toString() + "/";
	
	public AssetCopier(ContextWrapper context) {
		if (context == null) {
            Logger.error(this.getClass().getName() , "null reference in AssetCopier constructor");
            assets = null;
        }
		else {
            assets = context.getAssets();
        }
	}
	
    /**
     * Copies one file byte for byte through a 2000-byte buffer, and the destination's parent
     * directory must already exist. Each failure is logged and ends the call without an exception,
     * and the input stream is closed when the output cannot be opened.
     */
    public static void copyFile(String srcFilePath, String dstFilePath)
    {
     int bytesCount;
     InputStream is;
     OutputStream os;
     byte[] buffer = new byte[2000];

     try
     {
      is = new FileInputStream(srcFilePath);
     } catch (IOException e) {
      Logger.error("com.telmeno.AssetCopier", "ERROR in copyFile: " + e.toString());
      return;
     }
     try
     {
      os = new FileOutputStream(dstFilePath);
     } catch(Exception e) {
      Logger.error("com.telmeno.AssetCopier", "ERROR in copyFile: " + e.toString());
      try {
       is.close();
      } catch (IOException e1) {
      }
      return;
     }
     
     try {
      // read returns -1 at end of stream, which ends the loop. A short last read writes only
      // bytesCount bytes.
      while ((bytesCount = is.read(buffer)) > 0)
      {
       os.write(buffer, 0, bytesCount);
      }
      is.close();
      os.close();
     }
     catch (IOException e) {
      Logger.error("com.telmeno.AssetCopier", "ERROR in copyFile: " + e.toString());
      try { is.close(); } catch (IOException e1) { }
      try { os.close(); } catch (IOException e1) { }
     }
    } 
    
    /**
     * mkdirs also creates missing parents, and its result is ignored, so an existing directory is
     * not an error.
     */
    public static void createDirectory(String path) {
     Logger.debug();
     try{
      new File(path).mkdirs();
     }catch(Exception e){
      Logger.error("com.telmeno.AssetCopier", "ERROR : "+e.toString()+"\n");
     }
    }
    
	/**
	 * Deletes only the direct entries of assetBase, then assetBase itself, then appRootDir.
	 * File.delete removes only files and empty directories, so anything nested deeper stays, and
	 * so do the directories holding it. Each failed delete is followed by a Logger.debug call, and
	 * the method carries on.
	 */
	public static void deleteAllAssetsFromSDCard(File appRootDir, File assetBase) {
		try {
			if (null != assetBase && assetBase.exists()) {
				if (assetBase.isDirectory()) {
					for (String file : assetBase.list()) {
						if (!new File(assetBase.getCanonicalPath() + "/" + file).delete()) {
							Logger.debug();
						}
					}
				}
				if (!assetBase.delete()) {
					Logger.debug();
				}
			}
			if (!appRootDir.delete()) {
				Logger.debug();
			}
		}
		catch (Exception e) {
			Logger.debug();
		}
	}

	/**
	 * Recursively copies an asset path into targetPath, keeping the asset-relative layout. depth
	 * starts at 0 on the first call and grows by one per level. Files already present are skipped
	 * unless overwriteExisting is set.
	 */
	public void copyAssetAllDirectories(String path, String targetPath, boolean overwriteExisting, int depth) {
		
		if ( null != assets ) {
			try {
				String[] list = assets.list(path); 
				// An asset path that lists no entries is copied as a single file to
				// targetPath/path.
				if ( 0 == list.length ) {
					// sarebbe un file!
					if (!new File(targetPath, path).exists() || overwriteExisting) {
						Logger.info(this.getClass().getName(), "copyAssetFile : " + path);
						copyAssetFile(path, targetPath);
					}        	
				}
				else {
					// è un direttorio
					createDirectory(targetPath+"/"+path);
					// The matching directory under targetPath was created just above.
					// copyAssetFile opens its output directly under it and creates no parents, so
					// this order is needed.
					final int listLenght = list.length;
					for (int o = 0; o < listLenght; o++) {
						// These names are skipped at every level, together with everything beneath
						// them.
						if (list[o].equals("webkit") || list[o].equals("images") || list[o].equals("sounds") || list[o].contains(".jar"))
							continue;	
						Logger.info(this.getClass().getName(), "copyAssetDirectory : " + path+"/"+list[o]);
						// At depth 0 a child is passed by its bare name, without the first call's
						// path. Deeper calls join parent and child with a slash, for example "www"
						// and then "www/js".
						if (depth>0)
							copyAssetAllDirectories(path + "/" + list[o], targetPath, overwriteExisting, depth + 1);
						else
							copyAssetAllDirectories(list[o], targetPath, overwriteExisting, depth + 1);
					} 
				}
			} catch (IOException e) {
				Logger.error(this.getClass().getName(), "ERROR in copyAssetDirectory : " + e.toString());
			}
		} 
	}    
    
    /**
     * Copies the direct entries of one asset directory into basePath/assetDirectoryName without
     * descending further. Entries already present there are skipped unless overwriteExisting is
     * set.
     */
    public void copyAssetDirectory(String assetDirectoryName, String basePath, boolean overwriteExisting) {
        if ( null != assets ) {
			String destPath = basePath+"/"+assetDirectoryName;
			this.createDirectory( destPath );
			try {
				String[] list = assets.list(assetDirectoryName);            	
				final int listLenght = list.length;
				for (int o = 0; o < listLenght; o++) {            	
					if (new File( destPath, list[o] ).exists() && !overwriteExisting)
						continue;
					// The entry is opened as assetDirectoryName/name and written as destPath/name.
					this.copyAssetFile(list[o], assetDirectoryName, destPath);
				}            
			} catch (IOException e) {
				Logger.error(this.getClass().getName(), "ERROR in copyAssetDirectory : " + e.toString());
			}
		}    	
    }
    
    /**
     * Opens assetFileName as an asset path and writes it to basePath/assetFileName, so any
     * subdirectories in the asset path must already exist under basePath. Errors are logged and
     * end the call.
     */
    public void copyAssetFile(String assetFileName, String basePath) {
        
    	if ( null != assets ) {
            int bytesRead = 0;
            InputStream is;
            FileOutputStream os;
            byte[] buffer = new byte[2000];

            try {
               is = assets.open( assetFileName );
            } catch (IOException e) {
               Logger.error(this.getClass().getName(), "ERROR in copyAssetFile(): " + e.toString());
               return;
            }
            try {
               os = new FileOutputStream( basePath+"/"+assetFileName  );
            } catch(Exception e) {
               Logger.error(this.getClass().getName(), "ERROR in copyAssetFile(): " + e.toString());
               try {
                  is.close();
               } catch (IOException e1) {
               }
               return;
            }
     
            try {
               while ( (bytesRead = is.read(buffer)) > 0 ) {
            	   os.write(buffer, 0, bytesRead);
               }
               is.close();
               os.close();
            }
            catch (IOException e) {
               Logger.error(this.getClass().getName(), "ERROR in copyAssetFile(): " + e.toString());
               try { is.close(); } catch (IOException e1) { }
               try { os.close(); } catch (IOException e1) { }
            }
    	}
    }    
    
    public void copyAssetFile(String assetFileName, String srcPath, String targetPath) {
        
    	if ( null != assets ) {
    		String srcFile = null;
            int bytesRead = 0;
            InputStream is;
            FileOutputStream os;
            byte[] buffer = new byte[2000];

            // Example: ("app.js", "www", "/sdcard/x") reads the asset www/app.js and writes
            // /sdcard/x/app.js. An empty srcPath reads the name from the asset root.
            if (srcPath.length() > 0)
               srcFile = srcPath + "/" + assetFileName;
            else
               srcFile = assetFileName;
            try {
               is = assets.open( srcFile );
            } catch (IOException e) {
               Logger.error(this.getClass().getName(), "ERROR in copyAssetFile(): " + e.toString());
               return;
            }
            try {          
               os = new FileOutputStream( targetPath+"/"+assetFileName  );
            } catch(Exception e) {
               Logger.error(this.getClass().getName(), "ERROR in copyAssetFile(): " + e.toString());
               try {
                  is.close();
               } catch (IOException e1) {
               }
               return;
            }
     
            try {
               while ( (bytesRead = is.read(buffer)) > 0 ) {
            	   os.write(buffer, 0, bytesRead);
               }
               is.close();
               os.close();
            }
            catch (IOException e) {
               Logger.error(this.getClass().getName(), "ERROR in copyAssetFile(): " + e.toString());
               try { is.close(); } catch (IOException e1) { }
               try { os.close(); } catch (IOException e1) { }
            }
    	}
    }    
        
}
