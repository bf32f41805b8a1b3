/*
 * Decides whether the app's data files and native library need refreshing, and fetches them. It
 * compares a local version.xml in the app's files directory with a remote version.xml fetched over
 * HTTP. Parsed results are cached in _local, _web and _firstSo, so the first successful load holds
 * for the instance's life unless exportResource clears _local. checkUpdate sums the bytes to fetch
 * into SangoActivity.totalSize. update then downloads each differing file with retries and
 * size/MD5 checks, unpacks libclient.zip into the private libs directory, and only then writes the
 * remote XML over the local version.xml. Progress and outcomes reach the caller as Handler
 * messages whose what field is DOWNLOAD_PROGRESS or one of the status codes.
 */
package com.rendarex.update;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.rendarex.SangoWar.SangoActivity;
import com.rendarex.sdk.AppVersion;

import cn.jpush.android.util.FileVerifier;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Updater {
	private Context mContext;
	/**
	 * Filled lazily by getRoot and always ends with '/', so callers append a dir such as "img/"
	 * and a file name directly.
	 */
	private String mRoot;
	/**
	 * Parsed from the app_version string resource; parseRemoteVersion uses it to pick the resource
	 * named app_version_uri followed by this number.
	 */
	private int mAppVersion;
	public static final String TAG = "Updater";

    public final static String firstSoFilename = "firstSo.xml";
    public final static String versionFilename = "version.xml";
    /**
     * A null cache means not yet loaded or the last load failed, so a failed parse is attempted
     * again on the next getter call.
     */
    public VersionData _local = null;
	public VersionData _web = null;
	public FirstSoData _firstSo = null; 
	
	public final static String DOWNLOAD_TYPE = "DOWNLOAD_DATA";
	public final static String DOWNLOAD_FILE = "DOWNLOAD_FILE";
	public final static String DOWNLOAD_SIZE = "DOWN_LOAD_SIZE";
	public final static String DOWNLOAD_TOTAL_SIZE = "DOWNLOAD_TOTAL_SIZE";
	
	public static int UNZIPING = 2;
	/**
	 * Running byte count across every file in one update run; update resets it, and each progress
	 * message carries it as DOWNLOAD_SIZE.
	 */
	public int _downloadTotalSize = 0;
	
	public Updater(Context context) {
		mContext = context;	
		Resources rsc = mContext.getResources();
		String appVersion = mContext.getString(
			rsc.getIdentifier(
				"app_version",
				"string",
				mContext.getPackageName()));
		// Throws NumberFormatException, so constructing the Updater fails if the resource is not a
		// plain integer.
		mAppVersion = Integer.parseInt(appVersion);
	}

	// update status code
	public final static int NO_NEED_UPDATE = 0;
	public final static int UPDATE_AVAILABLE = 1;
	public final static int ERROR_NETWORK = 3;
	public final static int ERROR_WRONG_APP_VERSION = 4;
	public final static int ERROR_PARSE_LOCAL_DATA = 5;
	public final static int ERROR_PARSE_REMOTE_DATA = 6;
	public final static int ERROR_DOWNLOAD_FILE = 7;
	
	/**
	 * Value 2 is absent from the status codes above (0, 1, 3 to 7), so a handler can tell a
	 * progress message from a final result by its what field.
	 */
	public final static int DOWNLOAD_PROGRESS = 2;
	
	/**
	 * Entries named SO_NAME_ZIP are handled apart from other files: stored under getSoPath rather
	 * than getRoot, and unzipped there to produce SO_NAME.
	 */
	public final static String SO_NAME = "libclient.so";
	public final static String SO_NAME_ZIP = "libclient.zip";
	
	/**
	 * return: 
	 * -- NO_NEED_UPDATE: no need update 
	 * -- UPDATE_AVAILABLE: need update 
	 * -- ERROR_WRONG_APP_VERSION 
	 * -- ERROR_NETWORK 
	 * -- ERROR_PARSE_LOCAL_DATA 
	 * -- ERROR_PARSE_REMOTE_DATA
	 */
	public int checkUpdate() {
		// Checks run in a fixed order: network, local version, remote version, firstSo.xml, then
		// the file comparison; the first failure decides the code.
		int ret = NO_NEED_UPDATE;
		if (!hasInternet()) {
			ret = ERROR_NETWORK;
		} else {
			VersionData local = getVersionData(true);
			if (local != null) {
				VersionData web = getVersionData(false);
				if (web == null) {
					ret = ERROR_PARSE_REMOTE_DATA;
				} else {
					// Load so data
					FirstSoData firstSo = getFirstSoData();
					if (firstSo == null) {
						ret = ERROR_PARSE_LOCAL_DATA;
					} else {
						// The remote data goes first because compareVersion returns the remote
						// entries that must be fetched; it returns null when the two version
						// numbers differ.
						ArrayList<FileData> needFiles = compareVersion(web,local, firstSo, true);
						if (needFiles == null) {
							ret = ERROR_WRONG_APP_VERSION;
						} else {
							if (!needFiles.isEmpty()) {
								// The declared sizes are summed, e.g. two files of 1000 and 2500
								// bytes give 3500, which update later sends as DOWNLOAD_TOTAL_SIZE
								// in its first progress message.
								long size = 0;
								for (FileData _file : needFiles) {
									size += _file.size;
								}
								SangoActivity.totalSize = size;
		
								ret = UPDATE_AVAILABLE;
							}
						}
					}
				}
			} else {
				ret = ERROR_PARSE_LOCAL_DATA;
			}
		}

		return ret;
	}

	// download data
	private boolean updateFile(FileData fileData, Handler handler) {
		// Normal files go to root + dir, e.g. "/…/files/" + "img/", while the library zip goes
		// into the libs directory; both paths end in '/' so the file name can be appended.
		boolean ret = false;
		String path = getRoot() + fileData.dir;
		boolean isSo = fileData.filename.equals(SO_NAME_ZIP);
		if (isSo) {
			path = getSoPath() + "/";
		}
		// getCanonicalPath can throw IOException; in that case the file is not fetched and the
		// method reports failure.
		try {
			// the file stays inside the app's folder
			if (!isInsideFolder(isSo ? getSoPath() : getRoot(), new File(path, fileData.filename))) {
				Log.e(TAG, "downloadOneFile------skipFile:" + fileData.dir + fileData.filename);
				return false;
			}
		} catch (IOException e) {
			return false;
		}
		
		// Creates any missing subdirectories named by the entry's dir so FileOutputStream can open
		// the target.
		File pathFile = new File(path);// 如果文件夹不存在则创建  
	    if  (!pathFile.exists() && !pathFile.isDirectory()) {   
	    	pathFile.mkdirs();
	    }  
	    
	    String data = "datas/";
	    
	    Bundle bd = new Bundle();
		bd.putString(DOWNLOAD_TYPE, data);
		
		
	
		long download_size = 0;
		int DOWNLOAD_TIME = 5;
		// Up to five attempts. At the start of each, the bytes the previous attempt added to
		// _downloadTotalSize are subtracted, so a retried file is not counted twice in progress.
		for (int time = 0; time < DOWNLOAD_TIME; time++) 
		{
			//重试几次
			_downloadTotalSize -= download_size;
			download_size = 0;
			
			// remove exist
			File f = new File(path, fileData.filename);
			// Removes a file left by an earlier run or a broken attempt so each attempt starts
			// from an empty file.
			if (f.exists()) {
				f.delete();
			}
			
			//开始下载
			boolean OK = false; 
			HttpURLConnection conn = null;
			InputStream inStream = null;
			OutputStream outStream = null;
			try {			
				String filePath = path + fileData.filename;
				URL url = new URL(fileData.url);
				
				Log.e(TAG, "downloadOneFile---------Start-------------Url:" + fileData.url);
				
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(10 * 1000);
				conn.setReadTimeout(10 * 1000);
				conn.setDoInput(true);
				conn.setUseCaches(false);
				int resCode = conn.getResponseCode();
				// A non-200 response moves to the next attempt; the finally block still runs and
				// disconnects.
				if (resCode != 200) {
					continue;// Access Error
				}
				inStream = conn.getInputStream();
				byte[] buffer = new byte[1024];
				int read_size = 0;
				outStream = new FileOutputStream(filePath);
				while (true) {
					read_size = inStream.read(buffer);
					if (read_size == -1) {
						break;
					}
					outStream.write(buffer, 0, read_size);
					download_size += read_size;

					_downloadTotalSize += read_size;
					// One progress message per chunk of up to 1024 bytes, carrying the running
					// total across all files.
					sendDownloadMessage(handler,null, _downloadTotalSize,0);
				}

				outStream.close();
				inStream.close();
				OK = true;
			}catch (MalformedURLException e) {
				Log.e(TAG, "downloadOneFile_ERROR!!!----------MalformedURLException:--" + fileData.filename);
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "downloadOneFile_ERROR!!!----------UnsupportedEncodingException:--" + fileData.filename);
				e.printStackTrace();
			} catch (IOException e) {
				Log.e(TAG, "downloadOneFile_ERROR!!!----------IOException:--" + fileData.filename);
				e.printStackTrace();
			} catch (Exception e) {
				Log.e(TAG, "downloadOneFile_ERROR!!!----------filename:--" + fileData.filename);
				e.printStackTrace();
			} finally {
				closeQuietly(outStream);
				closeQuietly(inStream);
				if (conn != null) {
					conn.disconnect();
				}
			}

			//如果下载成功，跳出循环
			if(OK)
				break;
		}
		
		Log.e(TAG, "downloadOneFile--Ok----filename:--" + path + fileData.filename + "---download_size:" +download_size + "fileData.size:" + fileData.size);
		
		// Success needs both the exact declared byte count and a matching MD5. If every attempt
		// got a non-200 reply, download_size is 0 while size is always above 0 for a parsed entry,
		// so the result is false.
		ret = (download_size == fileData.size) && FileVerifier.verify(fileData.md5, new File(path, fileData.filename));
		
		return ret;
	}

	/**
	 * Swallows IOException. Closeable defines a second close as having no effect, so the finally
	 * blocks can close streams that were already closed explicitly.
	 */
	private static void closeQuietly(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Writes every zip entry under cutomOutPutPath, creating folders for directory entries and
	 * skipping any entry whose resolved path leaves that folder. Progress is sent per chunk
	 * through the handler.
	 */
	public void UnZipFolder(String zipFilePath, String cutomOutPutPath, Handler handler) throws IOException {
		int TOTAL_UNZIP_SIZE = 0;
		int     BUFFER    =   1024;
		ZipInputStream in = null;
		FileOutputStream fos = null;
		try {
			in = new ZipInputStream(new FileInputStream(zipFilePath));
			ZipEntry entry = null;

			while ((entry = in.getNextEntry()) != null) {
				String zipEntryName = entry.getName();
				// ZipEntry.getSize returns -1 when the size is unknown; sendDownloadMessage then
				// leaves DOWNLOAD_TOTAL_SIZE out because it adds it only when positive.
				int unziped = (int) entry.getSize();
				if (entry.isDirectory()) {
					//传过来文件的路径是一个dir时，这时，只用去新建一个就OK了
					String name = zipEntryName.substring(0, zipEntryName.length() - 1);
					File folder = new File(cutomOutPutPath + File.separator + name);
					if (!isInsideFolder(cutomOutPutPath, folder)) {
						Log.e(TAG, "UnZipFolder------------------skipEntry:" + zipEntryName);
						continue;
					}
					folder.mkdirs();
				} else {
					File _file = new File(cutomOutPutPath + File.separator + zipEntryName);
					if (!isInsideFolder(cutomOutPutPath, _file)) {
						Log.e(TAG, "UnZipFolder------------------skipEntry:" + zipEntryName);
						continue;
					}

					// Marks the switch to the unzip phase: file name "so", progress 0, and the
					// entry size as the new total.
					sendDownloadMessage(handler,"so",0, unziped);
					
					if (_file.exists()) {
						_file.delete();
					}

					
					File file = new File(cutomOutPutPath + File.separator + zipEntryName);
					file.createNewFile();
					
					fos =new FileOutputStream(file);
					
					int count;
					// write the current file to the destination
					byte[] buffer = new byte[BUFFER];
					// ZipInputStream.read returns -1 at the end of the current entry, so this loop
					// copies just one entry.
					while ((count = in.read(buffer)) != -1) {
						fos.write(buffer, 0, count);
						fos.flush();
						
						// The count runs across all entries of the archive, not per entry.
						TOTAL_UNZIP_SIZE += count;
						sendDownloadMessage(handler,null,TOTAL_UNZIP_SIZE,0);
					}
					fos.close();
				}
			}

			in.close();
		} catch (IOException e) {
			throw e;
		} finally {
			closeQuietly(fos);
			closeQuietly(in);
		}
		Log.e(TAG, "UnZipFolder------------------END");
	}

	/**
	 * Canonical paths resolve "..", "." and symbolic links. For base /a/files, a target
	 * /a/files/../x becomes /a/x and is rejected. Requiring the separator after the base also
	 * rejects /a/files2/x, which shares the text prefix.
	 */
	private static boolean isInsideFolder(String folderPath, File target) throws IOException {
		String basePath = new File(folderPath).getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		return targetPath.equals(basePath)
				|| targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
	}
	
	/**
	 * Builds a DOWNLOAD_PROGRESS message; the file name and total size are optional extras, added
	 * only when non-null and positive.
	 */
	private void sendDownloadMessage(Handler handler,String fileName,long download_size,long all_size){
		Bundle bd = new Bundle();
		if (fileName != null) {
			bd.putString(DOWNLOAD_FILE, fileName);
		}
		
		bd.putLong(DOWNLOAD_SIZE,download_size);
		if (all_size > 0) {
			bd.putLong(DOWNLOAD_TOTAL_SIZE,all_size);
		}
	
		Message msg = new Message();
		msg.what = Updater.DOWNLOAD_PROGRESS;
		msg.setData(bd);	
		
		// The handler must be non-null; every caller in this class passes the one given to update.
		handler.sendMessage(msg);
		
	}

	/**
	 * Runs the same checks as checkUpdate but reports every outcome, including success, as an
	 * empty message on the handler; progress goes out as DOWNLOAD_PROGRESS messages.
	 */
	public void update(Handler handler) {
		boolean ok = false;
		int ret = -1;
		if (!hasInternet()) {
			ret = ERROR_NETWORK;
			handler.sendEmptyMessage(ret);
		} else {
			VersionData local = getVersionData(true);
			if (local == null) {
				ret = ERROR_PARSE_LOCAL_DATA;
				handler.sendEmptyMessage(ret);
			} else {
				VersionData web = getVersionData(false);
				if (web == null) {
					ret = ERROR_PARSE_REMOTE_DATA;
					handler.sendEmptyMessage(ret);
				} else {
					// Load so data
					FirstSoData firstSo = getFirstSoData();
					if (firstSo != null) {
						ArrayList<FileData> needFiles = compareVersion(web, local,firstSo,false);
						if (needFiles == null) {
							ret = ERROR_WRONG_APP_VERSION;
							handler.sendEmptyMessage(ret);
						} else {
							if (!needFiles.isEmpty()) {
								// Resets the shared counter so progress for this run starts from
								// zero.
								_downloadTotalSize = 0;
								
								// The first progress message carries the total stored by
								// checkUpdate, so checkUpdate is expected to have run before
								// update.
								sendDownloadMessage(handler,"aaa",0,SangoActivity.totalSize);

								// update all files
								ok = true;
								
								boolean needUnZipSo = false;

								// Stops at the first file that fails. Files already fetched stay
								// on disk, but version.xml is not rewritten, so the next
								// comparison lists the remaining ones again.
								for (FileData _file : needFiles) {
									if (!updateFile(_file, handler)) {
										ok = false;
										break;
									} else if (_file.filename.equals(SO_NAME_ZIP)) {
										needUnZipSo = true;									
									}

								}

								if (!ok) {
									ret = ERROR_DOWNLOAD_FILE;
									handler.sendEmptyMessage(ret);
								} else {
									// Unpacking waits until every download has succeeded, so a
									// failed run never extracts a partly fetched zip.
									if (needUnZipSo) {
										String cutomOutPutPath = getSoPath();
										String zipPath = cutomOutPutPath + "/" + SO_NAME_ZIP;
										
										try {
											Log.e(TAG, "UnZipFolder------------------fullPath:" + zipPath);
											UnZipFolder(zipPath, cutomOutPutPath, handler);
										} catch (IOException e) {
											e.printStackTrace();
											ret = ERROR_DOWNLOAD_FILE;
											handler.sendEmptyMessage(ret);
											return;
										}
										
										Log.e(TAG, "UnZipFolder------------------thread.startEND");
									}
									
									Log.e(TAG, "updateAllFileOk--------updateAllFileOk----------");

									// save version.xml from the remote metadata
									File vFile = new File(getRoot(),
											versionFilename);
									if (vFile.exists()) {
										vFile.delete();
									}
									try {
										String filePath = getRoot()
												+ versionFilename;
										OutputStream outStream = new FileOutputStream(
												filePath);
										// metadata is the remote DOM serialized by
										// parseWithMetadata, so the saved local file mirrors what
										// was fetched.
										byte buffer[] = web.metadata
												.getBytes("UTF-8");
										outStream.write(buffer);
										outStream.close();
									} catch (FileNotFoundException e) {
										ret = ERROR_DOWNLOAD_FILE;
										handler.sendEmptyMessage(ret);
										return;
									} catch (UnsupportedEncodingException e) {
									} catch (IOException e) {
										ret = ERROR_DOWNLOAD_FILE;
										handler.sendEmptyMessage(ret);
										Log.e(TAG, "IOException");
										return;
									}
									Log.e(TAG, "SaveXmlOk--------SaveXmlOk----------");
									
									// finished
									handler.sendEmptyMessage(NO_NEED_UPDATE);
								}
							} else {
								// no need update
								handler.sendEmptyMessage(NO_NEED_UPDATE);
							}
						}
					} else {
						ret = ERROR_PARSE_LOCAL_DATA;
						handler.sendEmptyMessage(ret);
					}
				}
			}
		}
	}

	/**
	 * Copies version.xml and firstSo.xml from the app's assets into the files directory when they
	 * are missing there. It then compares the local and remote version numbers; the remote fetch
	 * goes over the network.
	 */
	public void exportResource() {
		String root = getRoot();
		Log.e(TAG, "exportResource-----root:" + root);

		saveRawData(root, "", versionFilename);
		saveRawData(root, "" , firstSoFilename);
		
		VersionData old = getVersionData(true);
		VersionData web = getVersionData(false);
		if (old != null && web != null) {
			// On a version change, the listed local files and version.xml are deleted and
			// version.xml is recopied from assets. _local is cleared so the reparse reflects the
			// fresh copy.
			if (old.version != web.version) {
				cleanup(old);
				saveRawData(root,"", versionFilename);
				_local = null;
				getVersionData(true);
			} else {
				// With equal versions, each listed file except the library zip is copied from
				// assets if it is not already on disk; existing files are never overwritten.
				for (String key : old.files.keySet()) {
					FileData _file = old.files.get(key);
					boolean isSo = _file.filename.equals(SO_NAME_ZIP);
					boolean isNecessaryFile = isSo;
					if (!isNecessaryFile) {
						saveRawData(root, _file.dir,_file.filename);
					}
					
				}
			}
		}
	}

	/**
	 * v1 supplies the wanted entries and v2 the local ones; the result lists the v1 entries to
	 * download. An entry is added when it is missing on disk, its on-disk length differs, it is
	 * absent from v2, or its v2 size or MD5 string differs. The file's contents are not hashed
	 * here.
	 */
	public ArrayList<FileData> compareVersion(VersionData v1, VersionData v2,FirstSoData first, boolean isCheck) {
		if (v1.version != v2.version) {
			// different version, exit
			return null;
		}
		final String root = getRoot();

		if (isCheck)
		{
			Log.e(TAG, "compareVersion-----root--------" + root);
		}

		// make sure all files are available
		ArrayList<FileData> fileList = new ArrayList<FileData>();
		for (String key : v1.files.keySet()) {
			FileData new_file = v1.files.get(key);

			String cfgPath = root + new_file.dir;


			boolean isSo = new_file.filename.equals(SO_NAME_ZIP);


			if (isSo) {
				// skip the so when its download is off or it matches the first package's so
				if (v1.soDownload == 0 || first.firstSoMd5.equals(new_file.md5) && first.firstSoSize == new_file.size) {
					continue;
				}
				
				if (isCheck)
				{
					Log.e(TAG, "firstSoDiff-----"
							+ "firstMd5:" + first.firstSoMd5
							+ ",firstSize:" + first.firstSoSize
							+ ",webMd5:" + new_file.md5
							+ ",webSize:" + new_file.size);
				}

				cfgPath = getSoPath() + "/";
			}

			File f = new File(cfgPath, new_file.filename);
			// not exist
			if (!f.exists()) {

			if (isCheck)
			{
				Log.e(TAG, "fileDifferent-----filenotexists-"+ "---fileName:" + new_file.filename + "dir:" +cfgPath);
			}

				fileList.add(new_file);
				continue;
			}
			long length1 = f.length();
			long length2 = new_file.size;
			// not same size
			if (length1 != length2) {
				fileList.add(new_file);
				if (isCheck)
				{
					Log.e(TAG, "fileDifferent---fileName:" + new_file.filename + "--file.length:" + length1+ "---length2:" + length2);
				}
				continue;
			}
			// Keys are tags of the form dir + "_" + filename, so an entry matches only when both
			// dir and name agree.
			FileData old_file = v2.files.get(key);
			if (old_file == null) {
				fileList.add(new_file);
				if (isCheck)
				{
					Log.e(TAG, "fileDifferent--fileName:" + new_file.filename + "---v2 == null:" + new_file.filename);
				}
				continue;
			}
			if (old_file.size != new_file.size) {
				fileList.add(new_file);
				if (isCheck)
				{
					Log.e(TAG, "fileDifferent--fileName:" + new_file.filename + "---size!=size:1" + new_file.size + "  size2:" + old_file.size);
				}
				continue;
			}
			// Example: the on-disk length equals both listed sizes but the v2 MD5 differs from
			// v1's; the entry is still added.
			int cmp = old_file.md5.compareTo(new_file.md5);
			if (cmp != 0) {
				fileList.add(new_file);
				continue;
			}
		}
		return fileList;
	}

	
	public String getSoFullZipPath()
	{
		String fullPath = getSoPath() + "/" + SO_NAME_ZIP;
		return fullPath;
	}

	public String getSoPath()
	{
		// getDir creates the private directory if needed; the returned path has no trailing
		// separator, so callers append "/".
		File soPathFile = mContext.getDir("libs", Context.MODE_PRIVATE);
		String fullPath = soPathFile.getPath();
		return fullPath;
	}

	/**
	 * Returns the path whether or not the file exists; existence and length are only logged.
	 */
	public String getSoFullPath()
	{
		String path = getSoPath();
		File _file = new File(path + "/" , SO_NAME);
		String fullPath = path + "/" + SO_NAME;
		if (!_file.exists()) {
			Log.e(TAG, "getSoFullPath-----Noexists-" + fullPath);
		} else {
			Log.e(TAG, "getSoFullPath-ISHave--" + fullPath);
			Log.e(TAG, "file.length--" + _file.length());
		}
		return fullPath;
	}
	
	
	/**
	 * Looks for the extracted library, not the zip, so a fetched zip that was never unpacked
	 * counts as absent.
	 */
	public boolean haveDownloadSo()
	{
		String path = getSoPath();
		File _file = new File(path + "/" , SO_NAME);
		String fullPath = path + "/" + SO_NAME;
		boolean isHave = false;
		if (!_file.exists()) {
			Log.e(TAG, "haveDownloadSo-----Not Have!!!");
			isHave = false;
		} else {
			Log.e(TAG, "haveDownloadSo-----isHave~~~");
			isHave = true;
		}
		return isHave;
	}
	
	

	/**
	 * Deletes version.xml and every listed file under the files root; the library zip is skipped
	 * because it lives in the libs directory.
	 */
	public void cleanup(VersionData version) {
		String root = getRoot();
		deleteRawData(root, versionFilename);
		for (String key : version.files.keySet()) {
			FileData _file = version.files.get(key);
			if (_file.filename.equals(SO_NAME_ZIP)) {
				continue;
			}
			deleteRawData(root + _file.dir, _file.filename);
		}
	}

	/**
	 * Example: "/x/files" becomes "/x/files/"; the value is computed once and reused.
	 */
	public String getRoot() {
		if (mRoot == null) {
			mRoot = mContext.getFilesDir().getAbsolutePath();
			if (mRoot.charAt(mRoot.length() - 1) != '/') {
				mRoot += '/';
			}
		}
		return mRoot;
	}
	
	/**
	 * Copies asset dir + filename to head + dir + filename, creating directories first. An
	 * existing target is never overwritten. A failed copy deletes the partial target; a missing
	 * asset is only logged, though the directories stay created.
	 */
	private void saveRawData(String head, String dir, String filename) {
		//如果之前没有这个目录,创建目录
		File _tempFile = new File(head + dir);
		if (!_tempFile.exists()) {
			_tempFile.mkdirs();
		}

		File dst = new File(head + dir, filename);
		if (dst.exists()) {
			return;
		}

		Log.e(TAG, "saveRawData-----filename:" + filename + "-----dir:" + dir);
		try {
			AssetManager assetManager = mContext.getAssets();
			InputStream src = assetManager.open(dir + filename);
			OutputStream dstream = new FileOutputStream(dst);
			try {
				byte[] buff = new byte[1024];
				while (true) {
					int n = src.read(buff);
					if (n == -1) {
						break;
					}
					dstream.write(buff, 0, n);
				}
				dstream.flush();
			} catch (IOException e) {
				dst.delete();
				Log.e(TAG, "IOException222:-------------------saveRawData");
			}
			dstream.close();
			src.close();
		} catch (IOException e) {
			Log.e(TAG, "IOException111:-------------------saveRawData");
			e.printStackTrace();
		}
	}

	private void deleteRawData(String root, String filename) {
		File f = new File(root, filename);
		if (f.exists()) {
			f.delete();
		}
	}

	/**
	 * Needs an active network that reports both isConnected and state CONNECTED; any exception
	 * also yields false.
	 */
	public boolean hasInternet() {
		try {
			ConnectivityManager conn = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (conn != null) {
				NetworkInfo info = conn.getActiveNetworkInfo();
				if (info != null && info.isConnected()) {
					if (info.getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}

			}
		} catch (Exception e) {

		}

		return false;
	}

	/**
	 * Parsed form of a version.xml; files maps each entry's tag to its FileData.
	 */
	private static class VersionData {
		public String metadata;
		public int version = 0;
	
		public int soDownload = 0;
		
		public HashMap<String, FileData> files = new HashMap<String, FileData>();

		/**
		 * Returns null when no <version> element exists. getElementsByTagName searches all
		 * descendants and takes the first match. A missing <so_download> leaves soDownload at 0,
		 * so compareVersion then skips the library zip.
		 */
		public static VersionData parse(Document doc) {
			VersionData vData = new VersionData();
			Element eData = doc.getDocumentElement();

			NodeList eVer = eData.getElementsByTagName("version");
			if (eVer.getLength() == 0) {
				vData = null;
			} else {
				vData.version = Integer.parseInt(eVer.item(0).getTextContent());


				NodeList eSoDown = eData.getElementsByTagName("so_download");
				if (eSoDown.getLength() == 0) {

				} else {
					vData.soDownload = Integer.parseInt(eSoDown.item(0).getTextContent());
				}

				NodeList eUrl = eData.getElementsByTagName("download_url");
				String downloadUrl = null;
				if (eUrl.getLength() == 0) {
				} else {
					downloadUrl = eUrl.item(0).getTextContent();
				}
				// Entries that parseOne rejects are dropped; two entries with the same tag keep
				// the later one, since put replaces.
				NodeList eFiles = eData.getElementsByTagName("f");
				for (int i = 0; i < eFiles.getLength(); i++) {
					Node eFile = eFiles.item(i);
					FileData fileData = FileData.parseOne("f", eFile,downloadUrl);
					if (fileData != null) {
						vData.files.put(fileData.tag, fileData);
					}
				}
			}
			return vData;
		}

		/**
		 * Serializes the whole document with its XML declaration, indentation and UTF-8, so update
		 * can later save it as the local version.xml.
		 */
		public static VersionData parseWithMetadata(Document doc) {
			VersionData vData = VersionData.parse(doc);
			if (vData == null) {
				return null;
			}
			StringWriter sw = new StringWriter();
			try {
				Transformer transformer = TransformerFactory.newInstance().newTransformer();
				transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,"no");
				transformer.setOutputProperty(OutputKeys.METHOD, "xml");
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
				transformer.transform(new DOMSource(doc), new StreamResult(sw));

				vData.metadata = sw.toString();
			} catch (TransformerConfigurationException e) {
			} catch (TransformerException e) {
				vData = null;
			}
			return vData;
		}
	}

	/**
	 * One <f> entry from a version.xml: its children n, s, m and d give name, byte size, MD5 and
	 * subdirectory.
	 */
	private static class FileData {
		public String tag = null;
		public String dir = null;
		public String filename = null;
		public String url = null;
		public long size = 0;
		public String md5 = null;


		/**
		 * host is the download_url text shared by all entries. The tag argument is not used for
		 * the key, which is built from dir and filename.
		 */
		public static FileData parseOne(String tag, Node f, String host) {
		FileData data = new FileData();
		long now = SystemClock.elapsedRealtime();
		
		NodeList child = f.getChildNodes();
		for (int i = 0; i < child.getLength(); i++) {	
			Node node = child.item(i);

			if (node.getNodeName().compareTo("n") == 0) {
				data.filename = node.getTextContent();
			} else if (node.getNodeName().compareTo("s") == 0) {
				data.size = Long.parseLong(node.getTextContent());
			} else if (node.getNodeName().compareTo("m") == 0) {
				data.md5 = node.getTextContent();
			} else if (node.getNodeName().compareTo("d") == 0) {
				String subdir = node.getTextContent();
				if (subdir != null && !subdir.isEmpty()) {
					// Example: d = "img" gives dir "img/"; an empty d gives "", so dir + filename
					// always forms a relative path.
					data.dir = subdir + "/";
				} else {
					data.dir = "";
				}
			}
		}

		// For the library zip, a device for which AppVersion.hasCompatibleCPU is true keeps only
		// the entry in "armeabi-v7a/", and other devices keep only entries in any other directory.
		// The mismatching variant returns null, so only one zip reaches the files map.
		boolean isSo = SO_NAME_ZIP.equals(data.filename);
		boolean needBreak = false;
			if (isSo) {
				boolean isv7a = AppVersion.hasCompatibleCPU();

				//使用的版本和需要的版本不对应
				
				if (isv7a) {
					if (!data.dir.equals("armeabi-v7a/")) {
						needBreak = true;
					}
				}
				
				if (!isv7a) {
					if (data.dir.equals("armeabi-v7a/")) {
						needBreak = true;
					}
				}

				if (needBreak){
					return null;
				}
				
				Log.e(TAG, "parseSo------dir:" + data.dir + ",filename:" + data.filename + ",SoSize:" + data.size);
			}

			// timestamp query keeps caches from serving an old file
			data.url = host + data.dir + data.filename
					+ "?" + Long.toString(now);
			// Example: dir "img/" and name "a.png" give tag "img/_a.png".
			data.tag = data.dir + "_" + data.filename;

			if (data.isValid()) {
				return data;
			}else{
				return null;
			}
		}

		/**
		 * A size of 0 or below, or a missing name or MD5, rejects the entry.
		 */
		public boolean isValid() {
			return filename != null && url != null && size > 0 && md5 != null;
		}
	}
	
	
	/**
	 * Parsed firstSo.xml; it holds the MD5 and size of the native library that compareVersion
	 * compares with the remote zip.
	 */
	private static class FirstSoData {
		public String metadata;

		public String firstSoMd5 = null;
		public int firstSoSize = 0;

		public HashMap<String, FileData> files = new HashMap<String, FileData>();

		public static FirstSoData parse(Document doc) {
			FirstSoData vData = new FirstSoData();
			Element eData = doc.getDocumentElement();

			NodeList eVer = eData.getElementsByTagName("version");
			if (eVer.getLength() == 0) {
				vData = null;
			} else {
				// Picks so_md5_v7a and so_size_v7a or so_md5 and so_size by the same CPU test
				// parseOne uses, so both sides describe the same variant.
				if (AppVersion.hasCompatibleCPU()) {
					vData.firstSoMd5 = eData.getElementsByTagName("so_md5_v7a").item(0).getTextContent();
					String firstSoSize = eData.getElementsByTagName("so_size_v7a").item(0).getTextContent();
					vData.firstSoSize = Integer.parseInt(firstSoSize);
				}else{
					vData.firstSoMd5 = eData.getElementsByTagName("so_md5").item(0).getTextContent();
					String firstSoSize = eData.getElementsByTagName("so_size").item(0).getTextContent();
					vData.firstSoSize = Integer.parseInt(firstSoSize);
				}

				Log.e(TAG, "firstSoSize-----:" + vData.firstSoSize);
			}
			return vData;
		}

	}

	/**
	 * Returns null when firstSo.xml is absent from the files root or cannot be parsed; parse
	 * errors are swallowed.
	 */
	public FirstSoData parseFirstSo() {
		String root = getRoot();
		boolean isFirstSoExists = false;
		File xmlFile = null;
		Log.e(TAG, "parseFirstSo:");

		xmlFile = new File(root, firstSoFilename);

		if (!xmlFile.exists()) {
			Log.e(TAG, "not exists---parseFirstSo---" + root + "---------"+ firstSoFilename);
		} else {
			isFirstSoExists = true;
		}

		FirstSoData res = null;
		if (isFirstSoExists) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				Document document = factory.newDocumentBuilder().parse(xmlFile);
				res = FirstSoData.parse(document);
			} catch (ParserConfigurationException e) {

			} catch (SAXException e) {

			} catch (IOException e) {

			}
		}

		return res;
	}

	/**
	 * Reads version.xml from the files root without metadata, since only the remote copy is ever
	 * written back; returns null when missing or unparseable.
	 */
	public VersionData parseLocalVersion() {
		String root = getRoot();
		boolean isExists = false;
		File xmlFile = null;
		Log.e(TAG, "parseLocalVersion:");

		xmlFile = new File(root, versionFilename);
		if (!xmlFile.exists()) {
			Log.e(TAG, "not exists---parseLocalVersion---" + root
					+ "---------" + versionFilename);
		} else {
			isExists = true;
		}
		VersionData res = null;
		if (isExists) {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			try {
				Document document = factory.newDocumentBuilder().parse(xmlFile);
				res = VersionData.parse(document);
			} catch (ParserConfigurationException e) {

			} catch (SAXException e) {

			} catch (IOException e) {

			}
		}

		return res;
	}

	/**
	 * Fetches in two steps: an HTTP GET returns a directory name, then version.xml is read from
	 * the app_version_uri resource URL plus that directory. For example, mAppVersion 3 selects the
	 * resource app_version_uri3.
	 */
	public VersionData parseRemoteVersion() {

		String downUrl = AppVersion.getWebUrl(mContext) + "user/download_dir.php?type=hhzl&platform=android";
		Log.e(TAG, "getDownloadDir:" + downUrl);
		String downloadDir = AppVersion.executeHttpGet(downUrl);

		Log.e(TAG, "downloadDir:" + downloadDir);
		String app_version_uri = "app_version_uri" + mAppVersion;
		Resources rsc = mContext.getResources();
		String uri = mContext.getString(
				rsc.getIdentifier(
						app_version_uri, 
						"string", 
						mContext.getPackageName()));
		String url = uri + downloadDir + "/" + versionFilename;
		Log.e(TAG, "parseRemoteVersion:" + url);

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// keep external entities out of the remote document where the parser allows it
		try {
			// If the parser does not support these features, the exception is swallowed and
			// parsing continues with its default settings.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
		}
		try {
			Document document = factory.newDocumentBuilder().parse(url);
			Log.e(TAG, "parseRemoteVersionOK");
			return VersionData.parseWithMetadata(document);
		} catch (ParserConfigurationException e) {
			Log.e(TAG, "parseRemoteVersionERROR1");
		} catch (SAXException e) {
			Log.e(TAG, "parseRemoteVersionERROR2");
		} catch (IOException e) {
			Log.e(TAG, "parseRemoteVersionERROR3" + e.getMessage());
		}
		return null;
	}


	/**
	 * Caches the result in _firstSo; a null result is loaded again on the next call.
	 */
	public FirstSoData getFirstSoData() {
		if (_firstSo == null) {
			_firstSo = parseFirstSo();
		}
	
		return _firstSo;
	}

	/**
	 * isLocal selects the on-disk file or the network copy; each is loaded once and cached until a
	 * load succeeds.
	 */
	public VersionData getVersionData(boolean isLocal) {
		if (isLocal) {
			if (_local == null) {
				_local = parseLocalVersion();
			}
			return _local;
		} else {
			if (_web == null) {
				_web = parseRemoteVersion();
			}
			return _web;
		}
	}
	
	public int getAppVersion(){
		return mAppVersion;
	}
	
	/**
	 * Returns 1 only when the remote so_download is exactly 1; a remote load failure gives 0.
	 * compareVersion, by contrast, fetches the zip for any nonzero value.
	 */
	public int getIsSoDownload() {
		int isSoDownload = 0;

		VersionData webData = getVersionData(false);
		if (webData != null && webData.soDownload == 1) {
			isSoDownload = 1;
		}

		return isSoDownload;
	}

}
