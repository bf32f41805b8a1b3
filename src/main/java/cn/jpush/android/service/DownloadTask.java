/*
 * Downloads one file over HTTP into app storage and reports the outcome to a DownloadListener,
 * running every attempt, retry and pause inside its constructor on the calling thread. Each call
 * to download returns a status code. The constructor's loop uses that code to pause and retry,
 * retry with a fresh file, or stop and pass a code to onStop. download resumes a partial file when
 * the Bundle holds a size for the URL, starts a new download when the file is absent or empty, and
 * otherwise checks the existing file against the server's size and the task's md5 value. The
 * Bundle carries the expected total size per URL between attempts, and the stopped and
 * downloadEnabled flags end the work.
 */
package cn.jpush.android.service;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jpush.android.DownloadException;
import cn.jpush.android.data.ApkDownloadInfo;
import cn.jpush.android.data.DownloadInfo;
import cn.jpush.android.data.DownloadWebTask;
import cn.jpush.android.util.FileVerifier;
import cn.jpush.android.util.HttpUtils;
import cn.jpush.android.util.Logger;
import cn.jpush.android.util.PathUtils;
import cn.jpush.android.util.UrlHashUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

public final class DownloadTask
{
  /**
   * Filled once by the static initializer; the log messages, file suffix and request property
   * names all come from here by index.
   */
  private static final String[] STRINGS;

  /**
   * Static, so it applies to every task; the loop checks it before each attempt, and a false value
   * makes the constructor end with onStop(1).
   */
  public static boolean downloadEnabled = true;
  DownloadHandler handler = null;
  /**
   * Checked at the top of each loop pass and after every chunk read, so setting it mid-transfer
   * aborts the current read.
   */
  public boolean stopped = false;
  /**
   * Bundle keyed by URL holding the expected total byte count of a download in progress; a
   * positive entry makes the next attempt resume rather than start over.
   */
  private Bundle sizeStore;
  /**
   * Bytes written so far in the current attempt, updated after each chunk together with totalSize.
   */
  long downloadedSize = 0L;

  long totalSize = 0L;

  // Retry budget: 10 per 10 MB, kept between 10 and 50, plus 10%.
  private static int retryCount(long bytes) {
	    // Whole units of 10 MB, rounded down, so a 9 MB file gives 0.
	    long mb = bytes / (10 * 1024 * 1024);
	    int count = 10;

	    if (mb < 1) count = 10;
	    else if (mb > 5) count = 50;
	    else count = (int) (10 * mb);
	    // Worked: 25 MB gives mb = 2, count 20, result 22; anything under 10 MB gives 11, and 60
	    // MB or more gives 55.
	    return (int) (count * 1.1);
	}

	public DownloadTask(Context context, DownloadInfo info, Bundle store, DownloadListener listener, int notifyId) {
		Logger.verbose();
		this.stopped = false;
		this.sizeStore = store;

		// The handler is built with this task and the main looper, and its messages are removed on
		// every exit path below.
		handler = new DownloadHandler(this, context.getMainLooper(), listener);
		handler.sendEmptyMessageDelayed(0, 2000L);

		// Counts only status 2 results, when a file was thrown away for failing its size or md5
		// check; three of them end the task.
		int attempts = 0;
		while (downloadEnabled) {
			if (this.stopped) {
				Logger.info();
				handler.removeCallbacksAndMessages(null);
				listener.onStop(1);
				return;
			}

			// A retryCount of -1 means no budget has been set yet, so only an exhausted budget of
			// exactly 0 stops the loop here.
			if (info.retryCount == 0) {
				Logger.warn();
				if (listener != null) {
					this.stopped = true;
					DownloadService.pendingTasks.remove(info);
					handler.removeCallbacksAndMessages(null);
					listener.onStop(2);
				}
				return;
			}

			if (attempts >= 3) {
				Logger.warn();
				if (listener != null) {
					this.stopped = true;
					DownloadService.pendingTasks.remove(info);
					handler.removeCallbacksAndMessages(null);
					listener.onStop(2);
				}
				return;
			}

			// download may overwrite info.retryCount with a budget derived from the file size
			// before the decrement below.
			int result = download(context, listener, info);
			// Gives the least budget of 11, so after the decrement 10 attempts remain.
			if (info.retryCount == -1) {
				// the attempt ended before the size was known: the least budget
				info.retryCount = retryCount(0L);
			}
			info.retryCount -= 1;

			// -1 (an IOException) and 0 (no stream, a size mismatch or a 416) both wait 3 s and
			// try again.
			if (result == -1) {
				new StringBuilder(STRINGS[15]).append(info.retryCount);
				Logger.debug();
				try {
					Thread.sleep(3000L);
				} catch (InterruptedException e) {
				}
			} else if (result == 0) {
				new StringBuilder(STRINGS[17]).append(info.retryCount);
				Logger.debug();
				try {
					Thread.sleep(3000L);
				} catch (InterruptedException e) {
				}
			} else {
				// download has already called onSuccess, so no onStop follows a success.
				if (result == 1) {
					Logger.debug();
					handler.removeCallbacksAndMessages(null);
					this.stopped = true;
					return;
				}
				// No pause here: the bad file was deleted and the next pass downloads it again
				// straight away.
				if (result == 2) {
					new StringBuilder(STRINGS[16]).append(info.retryCount);
					Logger.debug();
					attempts += 1;
				} else if (result == -3) {
					this.stopped = true;
					DownloadService.pendingTasks.remove(info);
					handler.removeCallbacksAndMessages(null);
					listener.onStop(3);
					
					return;
				} else {
					// Any other code, mainly -2, ends the task with code 2, including a transfer
					// aborted because stopped was set mid-read.
					Logger.debug();
					this.stopped = true;
					DownloadService.pendingTasks.remove(info);
					handler.removeCallbacksAndMessages(null);
					
					listener.onStop(2);
					
					return;
				}
			}
		}

		// Reached only when downloadEnabled turns false.
		Logger.info();
		handler.removeCallbacksAndMessages(null);
		this.stopped = true;
		listener.onStop(1);
	}

  // Returns 1 on success, 2 to retry with a fresh file, 0 or -1 to retry after a pause,
  // -2 on failure and -3 when the server reports the file as missing.
  private int download(Context context, DownloadListener listener, DownloadInfo info) {
    String downloadURL = info.getUrl();
    String supposedMd5 = "";

    // A null or empty md5 becomes null; background tasks keep the empty string.
    if (info.isApkTask()) {
      String md5 = ((ApkDownloadInfo)info).md5;
      supposedMd5 = (md5 == null) || ("".equals(md5)) ? null : md5.trim();
    } else if (info.isWebTask()) {
      String md5 = ((DownloadWebTask)info).md5;
      supposedMd5 = (md5 == null) || ("".equals(md5)) ? null : md5.trim();
    }

    String downloadDir = "";
    String fileName = "";

    // The task type picks the directory and name; the background name appends a hash of the URL.
    // When no type matches, both stay empty and the check below returns -2.
    if (info.isApkTask()) {
      downloadDir = PathUtils.getApkDir(context);
      fileName = info.fileName + STRINGS[13];
    } else    if (info.isWebTask()) {
      downloadDir = PathUtils.getWebDir(context);
      fileName = info.fileName;
    }
    else if (info.isBackgroundTask()) { 
    	downloadDir = PathUtils.getDirFor(context, info.fileName);
    	fileName = info.fileName + UrlHashUtils.getHash(info.getUrl());
    }

    if ((TextUtils.isEmpty(downloadURL)) || (TextUtils.isEmpty(downloadDir)) || (TextUtils.isEmpty(fileName))) {
      new StringBuilder(STRINGS[3]).append(downloadURL).append(STRINGS[7]).append(downloadDir).append(STRINGS[5]).append(fileName);
      Logger.error();
      return -2;
    }

    new StringBuilder(STRINGS[10]).append(downloadURL).append(STRINGS[14]).append(downloadDir).append(STRINGS[6]).append(fileName);
    Logger.info();

    // mkdirs failure is not checked here; it shows up later as an IOException on file creation.
    File directory = new File(downloadDir);
    if (!directory.isDirectory()) {
      directory.mkdirs();
    }

    // A stored size means an earlier download was interrupted: resume it with a range request.
    long expectedLastSize = this.sizeStore.getLong(downloadURL, -1L);
    if (expectedLastSize > 0L)
    {
      Logger.info();

      // The partial file is created empty when missing, so resuming then starts from offset 0.
      File partialFile = new File(downloadDir, fileName);
      long lastSize = 0L;
      if (partialFile.exists()) {
        Logger.verbose();
        lastSize = partialFile.length();
      } else {
        Logger.verbose();
        try {
          partialFile.createNewFile();
        } catch (IOException e) {
          Logger.errorWithTrace();
          return -2;
        }
      }
      new StringBuilder(STRINGS[12]).append(lastSize);
      Logger.info();

      // A resumed task whose budget was never set gets one sized from the stored total.
      if (info.retryCount == -1) {
        Logger.debug();
        info.retryCount = retryCount(expectedLastSize);
      }

      // lastSize is passed as the range start, so the server is asked for only the remaining
      // bytes.
      HttpURLConnection connection = openConnection(downloadURL, lastSize);
      if (connection == null) {
        return -2;
      }

      BufferedInputStream bufferedInput = null;
      FileOutputStream fileOutput = null;
      BufferedOutputStream bufferedOutput = null;
      InputStream inputStream = null;
      try
      {
        int responseCode = connection.getResponseCode();
        // For 404 and 416 the error stream is read, so a null stream only aborts the attempt for
        // other codes.
        inputStream = (responseCode == 404) || (responseCode == 416) ? connection.getErrorStream() : connection.getInputStream();

         if ((inputStream == null) && (responseCode != 404) && (responseCode != 416)) {
          Logger.warn();
          return 0;
        }
        else {
          if ((responseCode == 200) || (responseCode == 206))
          {
            long actualSize = getContentLength(connection);
            // Worked: stored total 1000, partial 400, server reports 600, so 400 + 600 matches and
            // bytes are appended; if the server ignores the range and sends all 1000, 1400 fails,
            // the size and partial file are discarded and the next attempt starts fresh.
            if (lastSize + actualSize != expectedLastSize) {
              Logger.error();
              this.sizeStore.remove(downloadURL);
              if (!partialFile.delete()) {
                Logger.error();
              }
              return 0;
            }
            else
            {
              bufferedInput = new BufferedInputStream(inputStream);

              // Opened in append mode so new bytes follow the partial content.
              fileOutput = new FileOutputStream(partialFile, true);

              bufferedOutput = new BufferedOutputStream(fileOutput);

              byte[] buffer = new byte[1024];
              int read;
              while ((read = bufferedInput.read(buffer)) != -1)
              {
                // Throws out of the loop to the DownloadException catch, which leads to -2.
                if (this.stopped) {
                  Logger.warn();
                  throw new DownloadException(STRINGS[9]);
                }
                bufferedOutput.write(buffer, 0, read);
                lastSize += read;
                this.downloadedSize = lastSize;
                this.totalSize = expectedLastSize;
              }
              bufferedOutput.flush();
              Logger.debug();
              // The finished file must match the stored total and pass FileVerifier; otherwise it
              // is deleted and 2 asks for a fresh download, or -2 if the delete fails.
              if ((partialFile == null) || (partialFile.length() != expectedLastSize) || (!FileVerifier.verify(supposedMd5, partialFile)))
              {
                Logger.warn();
                if (!partialFile.delete()) {
                  Logger.error();
                  return -2;
                }
                return 2;
              }
              // Removing the stored size keeps later downloads of this URL from trying to resume.
              this.sizeStore.remove(downloadURL);

              if (listener != null) {
                fileName = partialFile.getAbsolutePath();
                listener.onSuccess(fileName, false);
              }
              return 1;
            }
          }
          else
          {
            if (responseCode == 404) {
              new StringBuilder(STRINGS[2]).append(downloadURL);
              Logger.debug();

              return -3;
            }
            // The requested range is unsatisfiable, so the stored size and partial file are
            // dropped and 0 retries from scratch.
            if (responseCode == 416) {
              Logger.error();
              this.sizeStore.remove(downloadURL);

              if (!partialFile.delete()) {
                Logger.error();
              }
              return 0;
            }
            else
            {
              new StringBuilder(STRINGS[8]).append(responseCode);
              Logger.warn();
            }
          }
        }
      }
      catch (NumberFormatException e)
      {
        // These catches, and a DownloadException, fall through to the -2 after the finally block;
        // only an IOException returns -1.
        Logger.errorWithTrace();
      }
      catch (ProtocolException e)
      {
        Logger.errorWithTrace();
      }
      catch (IllegalStateException e)
      {
        Logger.errorWithTrace();
      }
      catch (FileNotFoundException e)
      {
        Logger.errorWithTrace();
      }
      catch (IOException e)
      {
        Logger.warnWithTrace();
        return -1;
      } catch (DownloadException e) {
        Logger.infoWithTrace(); } finally {
        if (inputStream != null) {
          try {
            inputStream.close();
          }
          catch (IOException e)
          {
          }
        }

        closeAll(inputStream, bufferedInput, fileOutput, bufferedOutput, connection);
      }

      return -2;
    }
    File targetFile = new File(downloadDir, fileName);

    // Reached when the Bundle has no positive size for the URL.
    if ((!targetFile.exists()) || (targetFile.length() <= 0L))
    {
      Logger.verbose();

      // A negative range start means no range property is set, so the whole file is requested.
      HttpURLConnection connection = openConnection(downloadURL, -1L);
      if (connection == null) {
        return -2;
      }

      InputStream inputStream = null;
      BufferedInputStream bufferedInput = null;
      BufferedOutputStream bufferedOutput = null;
      FileOutputStream fileOutput = null;
      long downloaded = 0L;
      try
      {
        int responseCode = connection.getResponseCode();
        inputStream = responseCode == 404 ? connection.getErrorStream() : connection.getInputStream();

        long contentLength;
        // Only a 200 continues; the size it reports is stored and sets a fresh retry budget, which
        // replaces any budget left from earlier attempts.
        if ((inputStream != null) || (responseCode == 404))
        {
          if (responseCode == 200)
          {
            contentLength = getContentLength(connection);

            this.sizeStore.putLong(downloadURL, contentLength);

            info.retryCount = retryCount(contentLength);
          }
          else if (responseCode == 404) {
            new StringBuilder(STRINGS[2]).append(downloadURL);
            Logger.debug();

            return -3;
          } else {
            new StringBuilder(STRINGS[8]).append(responseCode);
            Logger.warn();

            return -2;
          }
        }
        else {
          Logger.warn();
          return 0;
        }

        if (inputStream != null) {
          bufferedInput = new BufferedInputStream(inputStream);

          // The file is deleted and recreated, so any old bytes are discarded and writing starts
          // at offset 0.
          targetFile.delete();
          targetFile.createNewFile();

          fileOutput = new FileOutputStream(targetFile);

          bufferedOutput = new BufferedOutputStream(fileOutput);
        }
        else
        {
          Logger.warn();
          return 0;
        }

        int count = 0;
        byte[] buffer = new byte[1024];
        while ((count = bufferedInput.read(buffer)) != -1)
        {
          if (this.stopped) {
            Logger.warn();
            throw new DownloadException(STRINGS[9]);
          }
          bufferedOutput.write(buffer, 0, count);
          downloaded += count;
          this.downloadedSize = downloaded;
          this.totalSize = contentLength;
        }

        bufferedOutput.flush();
        // Same check as the resume path: a wrong length or failed verification deletes the file
        // and returns 2.
        if ((targetFile == null) || (targetFile.length() != contentLength) || (!FileVerifier.verify(supposedMd5, targetFile))) {
          Logger.warn();
          if (!targetFile.delete()) {
            Logger.error();
            return -2;
          }
          return 2;
        }
        this.sizeStore.remove(downloadURL);

        if (listener != null) {
          fileName = targetFile.getAbsolutePath();
          listener.onSuccess(fileName, false);
        }

        return 1;
      } catch (NumberFormatException e) {
        Logger.errorWithTrace();
      }
      catch (ProtocolException e)
      {
        Logger.errorWithTrace();
      }
      catch (IllegalStateException e)
      {
        Logger.errorWithTrace();
      }
      catch (FileNotFoundException e)
      {
        Logger.errorWithTrace();
      }
      catch (IOException e)
      {
        Logger.warnWithTrace();
        return -1;
      }
      catch (DownloadException e)
      {
        Logger.infoWithTrace();
      }
      finally
      {
        if (inputStream != null) {
          try {
            inputStream.close();
          }
          catch (IOException e)
          {
          }

        }
        closeAll(inputStream, bufferedInput, fileOutput, bufferedOutput, connection);
      }

      return -2;
    }
    else
    {
      // The file is already there: compare it with the server's size and the expected MD5.
      if (targetFile.length() > 0L) {
        // Reached only when the file exists with a positive length; no range is requested, since
        // only the server's size is needed.
        HttpURLConnection connection = openConnection(downloadURL, -1L);
        if (connection == null) {
          return -2;
        }

        int result = -2;
        try {
          // Opening the input stream sends the request so the response headers can be read; the
          // body is never read.
          connection.getInputStream();
          long actualSize = getContentLength(connection);

          // Worked: a 500-byte file against a server size of 600 is deleted and 2 triggers a fresh
          // download; a match calls onSuccess with true to mark an already present file.
          if ((targetFile.length() != actualSize) || (!FileVerifier.verify(supposedMd5, targetFile))) {
            new StringBuilder(STRINGS[11]).append(targetFile.length()).append(STRINGS[4]).append(actualSize);
            Logger.info();

            if (targetFile.delete()) {
              result = 2;
            }
            else {
              Logger.error();
              result = -2;
            }
          }
          else {
            Logger.debug();

            if (listener != null) {
              fileName = targetFile.getAbsolutePath();
              listener.onSuccess(fileName, true);
            }

            result = 1;
          }
        } catch (NumberFormatException e) {
          Logger.errorWithTrace();
          result = -2;
        } catch (ProtocolException e) {
          Logger.errorWithTrace();
          result = -2;
        } catch (IOException e) {
          Logger.warnWithTrace();
          result = -1;
        } catch (DownloadException e) {
          Logger.infoWithTrace();
          result = -2;
        } finally {
          // Only the connection is passed, because no streams were kept here.
          closeAll(null, null, null, null, connection);
        }

        return result;
      }

      Logger.error();
      return -2;
    }
  }

  private static long getContentLength(HttpURLConnection connection)
    throws DownloadException
  {
    // A missing or non-numeric header makes Long.parseLong throw NumberFormatException, which the
    // callers turn into -2.
    long length = Long.parseLong(connection.getHeaderField(STRINGS[1]));
    // Zero or negative lengths are rejected, so callers can compare sizes knowing the total is
    // positive.
    if (length <= 0L)
      throw new DownloadException(STRINGS[0]);

    return length;
  }

  /**
   * Returns null only when the IOException comes before the connection object exists; one thrown
   * afterwards still returns the created connection.
   */
  private static HttpURLConnection openConnection(String url, long rangeStart)
  {
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection)new URL(url).openConnection();

      connection.setRequestProperty(STRINGS[21],
        STRINGS[19]);

      // 0 is a valid start, so the resume path sends the property even for an empty partial file.
      if (rangeStart >= 0L)
      {
        connection.setRequestProperty(STRINGS[20], new StringBuilder(STRINGS[18]).append(rangeStart).append("").toString());
      }
      HttpUtils.setupConnection(connection, false);
    } catch (IOException e) {
      e.printStackTrace();
    }

    return connection;
  }

  /**
   * Closes the outer wrappers before the streams they wrap, and each IOException is ignored so the
   * later closes and the disconnect still run; null arguments are skipped.
   */
  private static void closeAll(InputStream inputStream, BufferedInputStream bufferedInput, FileOutputStream fileOutput, BufferedOutputStream bufferedOutput, HttpURLConnection connection)
  {
    if (bufferedOutput != null)
      try {
        bufferedOutput.close();
      } catch (IOException e) {
      }
    if (fileOutput != null)
      try {
        fileOutput.close();
      } catch (IOException e) {
      }
    if (bufferedInput != null)
      try {
        bufferedInput.close();
      } catch (IOException e) {
      }
    if (inputStream != null)
      try {
        inputStream.close();
      } catch (IOException e) {
      }
    if (connection != null)
      connection.disconnect();
  }
/**
 * True for 2 and 3, the same numbers the constructor passes to onStop on failure and on a missing
 * file; 1 gives false.
 */
public static boolean isFinalStatus(int status)
{
  if ((2 == status) || (3 == status)) {
    return true;
  }
  return false;
}

  // Decodes the XOR-obfuscated string table.
  static
  {
    String[] encoded = new String[] {
      "", "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "", ""
    };
    String[] decoded = new String[encoded.length];
    // Each character is XORed with one of five keys chosen by its position mod 5, so position 7
    // uses the key for case 2.
    for (int i = 0; i < encoded.length; i++) {
      char[] chars = encoded[i].toCharArray();
      for (int j = 0; j < chars.length; j++) {
        int key;
        switch (j % 5) {
          case 0:
            key = 118;
            break;
          case 1:
            key = 10;
            break;
          case 2:
            key = 105;
            break;
          case 3:
            key = 102;
            break;
          default:
            key = 67;
            break;
        }
        chars[j] = (char) (key ^ chars[j]);
      }
      // Interned so equal entries share one String instance.
      decoded[i] = new String(chars).intern();
    }
    // Assigned once here, so the array is filled before any method of the class can read it.
    STRINGS = decoded;
  }
}
