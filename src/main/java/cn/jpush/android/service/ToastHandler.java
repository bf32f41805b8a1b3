/*
 * Handler on the application's main looper that shows a long toast with one fixed text for every
 * message it receives. DownloadService sends it message 0 from its worker thread when external
 * storage is not ready, so the toast appears on the UI thread.
 */
package cn.jpush.android.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

final class ToastHandler extends Handler {

	private static final String toastText;

	/*
	 * The download service that created this handler
	 */
	final DownloadService service;

	private Context context;

	/*
	 * Decodes the obfuscated toast text
	 */
	static {
		String string = "";
		char[] chars = string.toCharArray();
		int checkLength = chars.length;
		int j = 0;
		while (checkLength > j) {
			char value = chars[j];
			int cmp = j % 5;
			switch (cmp) {
			default:
				chars[j] = (char) (value ^ 67);
				break;
			case 0:
				chars[j] = (char) (value ^ 44);
				break;
			case 1:
				chars[j] = (char) (value ^ 5);
				break;
			case 2:
				chars[j] = (char) (value ^ 15);
				break;
			case 3:
				chars[j] = (char) (value ^ 14);
				break;
			}
			j++;
		}
		toastText = new String(chars).intern();
	}

	public ToastHandler(DownloadService service, Context context) {
		super(context.getMainLooper());
		this.service = service;
		this.context = context;
	}

	/**
	 * The message's what and contents are ignored; every message shows the same toast.
	 */
	@Override
	public final void handleMessage(Message msg) {
		super.handleMessage(msg);
		Toast.makeText(this.context, toastText, Toast.LENGTH_LONG).show();
	}
}
