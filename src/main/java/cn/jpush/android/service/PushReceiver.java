package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.SdkConfig;
import cn.jpush.android.api.NotificationFactory;
import cn.jpush.android.data.ApkDownloadInfo;
import cn.jpush.android.data.DownloadInfo;
import cn.jpush.android.data.PushMessage;
import cn.jpush.android.data.TaskRecorder;
import cn.jpush.android.helpers.ConnectingHelper;
import cn.jpush.android.helpers.EventReporter;
import cn.jpush.android.helpers.PushMessageHandler;
import cn.jpush.android.util.IntentUtil;
import cn.jpush.android.util.Logger;

import java.io.File;

public class PushReceiver extends BroadcastReceiver
{
  private static final String[] z_2;
  public static DownloadInfo a_3;

  @Override
  public void onReceive(Context paramContext, Intent paramIntent)
  {
    if (paramIntent == null)
    {
      Logger.d(z_2[12], z_2[7]);
      return;
    }

    String str;
    try
    {
      str = paramIntent.getAction();
      if (str == null)
      {
        Logger.d(z_2[12], z_2[27]);
        return;
      }
      Logger.debug(z_2[12], new StringBuilder(z_2[4]).append(str).toString());
    }
    catch (NullPointerException localNullPointerException)
    {
      Logger.d(z_2[12], z_2[27]);
      return;
    }

    if (!SdkConfig.init(paramContext.getApplicationContext()))
    {
      return;
    }

    if (str.equals(z_2[46]))
    {
      NotificationScheduler.getInstance(paramContext).rescheduleNotifications(paramContext);
      ServiceInterface.startPushService(paramContext, 500);
    }
    else if (str.equals(z_2[51]))
    {
      String data = paramIntent.getDataString();
      if (data == null)
      {
        Logger.d(z_2[12], str + z_2[47]);
        return;
      }
      if ((data.trim().length() <= 8) || (!data.startsWith(z_2[15])))
      {
        Logger.d(z_2[12], new StringBuilder(z_2[16]).append(data).toString());
        return;
      }
      // strip the 8-character scheme prefix, leaving the package name
      data = data.substring(8);
      String record = TaskRecorder.read(paramContext, data);
      EventReporter.report(paramContext, PackageReport.added(data));
      try
      {
        if (TextUtils.isEmpty(record)) {
          return;
        }
        String[] parts = record.split(TaskRecorder.SEPARATOR);
        if (parts.length <= 0) {
          return;
        }
        String messageId = parts[0];
        EventReporter.report(messageId, 1002, paramContext);
        String activityClassName = parts.length >= 2 ? parts[1] : "";
        String openTarget = "";
        if (parts.length >= 3) {
          openTarget = parts[2];
        }
        Logger.e();
        if ((!activityClassName.equals(z_2[45])) && (!IntentUtil.startActivity(paramContext, data, activityClassName)))
        {
          Logger.debug();
          EventReporter.report(messageId, 1100, paramContext);
        }
        NotificationFactory.cancelNotification(paramContext, !TextUtils.isEmpty(openTarget) ? openTarget : messageId);
      }
      catch (Exception localException)
      {
        localException.getMessage();
        Logger.e();
      }
    }
    else if (str.equals(z_2[49]))
    {
      String data = paramIntent.getDataString();
      if (data == null)
      {
        Logger.d(z_2[12], str + z_2[47]);
        return;
      }
      if ((data.trim().length() <= 8) || (!data.startsWith(z_2[15])))
      {
        Logger.d(z_2[12], new StringBuilder(z_2[16]).append(data).toString());
        return;
      }
      data = data.substring(8);
      EventReporter.report(paramContext, PackageReport.removed(data));
    }
    else if (str.equals(z_2[6]))
    {
      ServiceInterface.startPushService(paramContext);
    }
    else if (str.equals(z_2[2]))
    {
      DownloadInfo localDownloadInfo = (DownloadInfo) paramIntent.getSerializableExtra(z_2[48]);
      if ((localDownloadInfo != null) && (localDownloadInfo.isApkTask()))
      {
        EventReporter.report(localDownloadInfo.messageId, 1015, paramContext);
        ApkDownloadInfo apkInfo = (ApkDownloadInfo) localDownloadInfo;
        Intent localIntent = new Intent();
        localIntent.addFlags(268435456);
        localIntent.setAction(z_2[14]);
        localIntent.setDataAndType(Uri.fromFile(new File(apkInfo.apkPath)), z_2[38]);
        paramContext.startActivity(localIntent);
      }
    }
    else if (str.startsWith(z_2[19]))
    {
      int act = paramIntent.getIntExtra(z_2[1], 0);
      new StringBuilder(z_2[30]).append(act);
      Logger.debug();
      if (act == 0)
      {
        if (ServiceInterface.isStopped(paramContext))
        {
          Logger.info();
          return;
        }
        if (!IntentUtil.canShowNotification(paramContext))
        {
          Logger.info();
          return;
        }
      }
      String data = paramIntent.getStringExtra(z_2[37]);
      if (TextUtils.isEmpty(data))
      {
        Logger.d(z_2[12], z_2[50]);
      }
      else
      {
        String title = paramIntent.getStringExtra(z_2[35]);
        PushMessage message = PushMessageHandler.parse(paramContext, data,
            paramIntent.getStringExtra(z_2[21]), title, paramIntent.getStringExtra(z_2[20]));
        if (message == null)
        {
          Logger.d();
        }
        else
        {
          message.viaBroadcast = true;
          PushMessageHandler.show(paramContext, message);
          abortBroadcast();
        }
      }
    }
    else if (str.startsWith(z_2[36]))
    {
      if (paramIntent.getBooleanExtra(z_2[22], false))
      {
        String data = paramIntent.getStringExtra(z_2[41]);
        int act = paramIntent.getIntExtra(z_2[28], -1);
        if (act == -1)
        {
          String title = paramIntent.getStringExtra(z_2[40]);
          Toast localToast = Toast.makeText(paramContext, data, 1);
          View localView = localToast.getView();
          if ((localView instanceof LinearLayout)) {
            View childView = ((LinearLayout) localView).getChildAt(0);
            if ((childView instanceof TextView)) {
              TextView localTextView = (TextView) childView;
              if (!TextUtils.isEmpty(title)) {
                localTextView.setText(title);
              }
              localTextView.setTextSize(13.0F);
            }
          }
          localToast.show();
        }
        else if (!TextUtils.isEmpty(data))
        {
          String title = z_2[10];
          String append = z_2[29];
          String middle = z_2[34];
          String suffix = z_2[42];
          switch (act) {
            case 1:
              append = z_2[3];
              middle = z_2[34];
              suffix = z_2[0];
              break;
            case 2:
              append = z_2[25];
              middle = z_2[34];
              suffix = z_2[33];
              break;
            default:
              break;
          }
          StringBuilder sb = new StringBuilder();
          sb.append(title).append(data).append(append).append(middle).append(suffix).append(z_2[31]);
          SpannableStringBuilder msg = new SpannableStringBuilder(sb);
          // highlight the data, the appended part and the suffix
          int dataStart = title.length();
          int dataEnd = data.length() + dataStart;
          msg.setSpan(new ForegroundColorSpan(-13527041), dataStart, dataEnd, 33);
          int appendStart = dataEnd + 2;
          int appendEnd = append.length() + appendStart - 2;
          msg.setSpan(new ForegroundColorSpan(-13527041), appendStart, appendEnd, 33);
          int suffixStart = appendEnd + middle.length();
          int suffixLength = suffix.length();
          msg.setSpan(new ForegroundColorSpan(-13527041), suffixStart, suffixLength + suffixStart, 33);
          Toast localToast = Toast.makeText(paramContext, data, 1);
          View localView = localToast.getView();
          if ((localView instanceof LinearLayout)) {
            View childView = ((LinearLayout) localView).getChildAt(0);
            if ((childView instanceof TextView)) {
              TextView localTextView = (TextView) childView;
              if (msg != null) {
                localTextView.setText(msg);
              }
              localTextView.setTextSize(13.0F);
            }
          }
          localToast.show();
        }
      }
      else
      {
        String data = paramIntent.getStringExtra(z_2[18]);
        if (!TextUtils.isEmpty(data)) {
          String title = paramIntent.getStringExtra(z_2[8]);
          new StringBuilder(z_2[26]).append(title);
          Logger.debug();
          if (1 != ((title != null) && ("".equals(title)) ? 1 : 0)) {
            EventReporter.report(data, 1000, paramContext);
          }
        }

        if (!IntentUtil.hasReceiver(paramContext, z_2[5], true))
        {
          Logger.debug(z_2[12], z_2[23]);
          IntentUtil.launchApp(paramContext);
        }
        else
        {
          Intent localIntent = new Intent(z_2[5]);
          localIntent.putExtras(paramIntent.getExtras());
          String category = paramIntent.getStringExtra(z_2[24]);
          if (TextUtils.isEmpty(category))
            category = paramContext.getPackageName();
          localIntent.addCategory(category);
          new StringBuilder(z_2[9]).append(category);
          Logger.info();
          paramContext.sendBroadcast(localIntent, category + z_2[39]);
        }
      }
    }
    else if (str.equalsIgnoreCase(z_2[44]))
    {
      NetworkInfo localNetworkInfo = (NetworkInfo) paramIntent.getParcelableExtra(z_2[43]);
      if (localNetworkInfo == null) {
        Logger.d();
        return;
      }

      new StringBuilder(z_2[13]).append(localNetworkInfo.toString());
      Logger.debug();
      if ((2 == localNetworkInfo.getType()) || (3 == localNetworkInfo.getType())) {
        Logger.debug();
        return;
      }

      boolean connected;
      if (paramIntent.getBooleanExtra(z_2[17], false)) {
        Logger.debug();
        PushService.networkConnected = false;
        ServiceInterface.onNetworkDisconnected(paramContext);
        connected = false;
      } else if (NetworkInfo.State.CONNECTED == localNetworkInfo.getState()) {
        Logger.debug();
        ServiceInterface.onNetworkConnected(paramContext);
        PushService.networkConnected = true;
        if (DownloadService.hasPendingTasks()) {
          DownloadService.dispatchPending(paramContext);
        }
        connected = true;
      } else if (NetworkInfo.State.DISCONNECTED == localNetworkInfo.getState()) {
        Logger.debug();
        PushService.networkConnected = false;
        ServiceInterface.onNetworkDisconnected(paramContext);
        connected = false;
      } else {
        new StringBuilder(z_2[32]).append(localNetworkInfo.getState()).append(z_2[11]);
        Logger.debug();
        connected = false;
      }
      ConnectingHelper.sendConnectionChanged(paramContext, connected ? ConnectionState.CONNECTING : ConnectionState.DISCONNECTED);
    }
  }

  static
  {
    // Builds the string table; every character is XORed with a repeating five-value key.
    String[] arrayOfString = new String[52];
    int state = -1;
    String encoded = "";
    int index = 0;
    outer:
    while (true)
    {
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      int pos = 0;
      boolean checkEnd = length != 1;
      while (true)
      {
        if (!checkEnd)
        {
          int keyPos = pos;
          while (true)
          {
            char c = chars[pos];
            int key;
            switch (keyPos % 5) {
              case 0:
                key = 71;
                break;
              case 1:
                key = 37;
                break;
              case 2:
                key = 1;
                break;
              case 3:
                key = 75;
                break;
              default:
                key = 121;
                break;
            }
            chars[pos] = (char) (key ^ c);
            pos = keyPos + 1;
            if (length != 0)
              break;
            keyPos = pos;
            pos = length;
          }
          checkEnd = true;
          continue;
        }
        if (length <= pos)
        {
          String decoded = new String(chars).intern();
          switch (state) {
            case 0:
              arrayOfString[index] = decoded;
              encoded = "";
              index = 2;
              state = 1;
              continue outer;
            case 1:
              arrayOfString[index] = decoded;
              encoded = "";
              index = 3;
              state = 2;
              continue outer;
            case 2:
              arrayOfString[index] = decoded;
              encoded = "";
              index = 4;
              state = 3;
              continue outer;
            case 3:
              arrayOfString[index] = decoded;
              encoded = "";
              index = 5;
              state = 4;
              continue outer;
            case 4:
              arrayOfString[index] = decoded;
              encoded = "";
              index = 6;
              state = 5;
              continue outer;
            case 5:
              arrayOfString[index] = decoded;
              encoded = "";
              index = 7;
              state = 6;
              continue outer;
            case 6:
              arrayOfString[index] = decoded;
              encoded = "";
              index = 8;
              state = 7;
              continue outer;
            case 7:
              arrayOfString[index] = decoded;
              encoded = "";
              index = 9;
              state = 8;
              continue outer;
            case 8:
              arrayOfString[index] = decoded;
              encoded = "";
              index = 10;
              state = 9;
              continue outer;
            case 9:
              arrayOfString[index] = decoded;
              encoded = "";
              index = 11;
              state = 10;
              continue outer;
            case 10:
              arrayOfString[index] = decoded;
              encoded = "";
              index = 12;
              state = 11;
              continue outer;
            case 11:
              arrayOfString[index] = decoded;
              encoded = "";
              index = 13;
              state = 12;
              continue outer;
            case 12:
              arrayOfString[index] = decoded;
              encoded = "";
              index = 14;
              state = 13;
              continue outer;
            case 13:
              arrayOfString[index] = decoded;
              encoded = "";
              index = 15;
              state = 14;
              continue outer;
            case 14:
              arrayOfString[index] = decoded;
              encoded = "";
              index = 16;
              state = 15;
              continue outer;
            case 15:
              arrayOfString[index] = decoded;
              encoded = "";
              index = 17;
              state = 16;
              continue outer;
            case 16:
              arrayOfString[index] = decoded;
              encoded = "";
              index = 18;
              state = 17;
              continue outer;
            case 17:
              arrayOfString[index] = decoded;
              encoded = "";
              index = 19;
              state = 18;
              continue outer;
            case 18:
              arrayOfString[index] = decoded;
              encoded = "";
              index = 20;
              state = 19;
              continue outer;
            case 19:
              arrayOfString[index] = decoded;
              encoded = "";
              index = 21;
              state = 20;
              continue outer;
            case 20:
              arrayOfString[index] = decoded;
              encoded = "";
              index = 22;
              state = 21;
              continue outer;
            case 21:
              arrayOfString[index] = decoded;
              encoded = "";
              index = 23;
              state = 22;
              continue outer;
            case 22:
              arrayOfString[index] = decoded;
              encoded = "";
              index = 24;
              state = 23;
              continue outer;
            case 23:
              arrayOfString[index] = decoded;
              encoded = "";
              index = 25;
              state = 24;
              continue outer;
            case 24:
              arrayOfString[index] = decoded;
              encoded = "";
              index = 26;
              state = 25;
              continue outer;
            case 25:
              arrayOfString[index] = decoded;
              encoded = "";
              index = 27;
              state = 26;
              continue outer;
            case 26:
              arrayOfString[index] = decoded;
              encoded = "";
              index = 28;
              state = 27;
              continue outer;
            case 27:
              arrayOfString[index] = decoded;
              encoded = "";
              index = 29;
              state = 28;
              continue outer;
            case 28:
              arrayOfString[index] = decoded;
              encoded = "";
              index = 30;
              state = 29;
              continue outer;
            case 29:
              arrayOfString[index] = decoded;
              encoded = "";
              index = 31;
              state = 30;
              continue outer;
            case 30:
              arrayOfString[index] = decoded;
              encoded = "";
              index = 32;
              state = 31;
              continue outer;
            case 31:
              arrayOfString[index] = decoded;
              encoded = "";
              index = 33;
              state = 32;
              continue outer;
            case 32:
              arrayOfString[index] = decoded;
              encoded = "";
              index = 34;
              state = 33;
              continue outer;
            case 33:
              arrayOfString[index] = decoded;
              encoded = "";
              index = 35;
              state = 34;
              continue outer;
            case 34:
              arrayOfString[index] = decoded;
              encoded = "";
              index = 36;
              state = 35;
              continue outer;
            case 35:
              arrayOfString[index] = decoded;
              encoded = "";
              index = 37;
              state = 36;
              continue outer;
            case 36:
              arrayOfString[index] = decoded;
              encoded = "";
              index = 38;
              state = 37;
              continue outer;
            case 37:
              arrayOfString[index] = decoded;
              encoded = "";
              index = 39;
              state = 38;
              continue outer;
            case 38:
              arrayOfString[index] = decoded;
              encoded = "";
              index = 40;
              state = 39;
              continue outer;
            case 39:
              arrayOfString[index] = decoded;
              encoded = "";
              index = 41;
              state = 40;
              continue outer;
            case 40:
              arrayOfString[index] = decoded;
              encoded = "";
              index = 42;
              state = 41;
              continue outer;
            case 41:
              arrayOfString[index] = decoded;
              encoded = "";
              index = 43;
              state = 42;
              continue outer;
            case 42:
              arrayOfString[index] = decoded;
              encoded = "";
              index = 44;
              state = 43;
              continue outer;
            case 43:
              arrayOfString[index] = decoded;
              encoded = "";
              index = 45;
              state = 44;
              continue outer;
            case 44:
              arrayOfString[index] = decoded;
              encoded = "";
              index = 46;
              state = 45;
              continue outer;
            case 45:
              arrayOfString[index] = decoded;
              encoded = "";
              index = 47;
              state = 46;
              continue outer;
            case 46:
              arrayOfString[index] = decoded;
              encoded = "";
              index = 48;
              state = 47;
              continue outer;
            case 47:
              arrayOfString[index] = decoded;
              encoded = "";
              index = 49;
              state = 48;
              continue outer;
            case 48:
              arrayOfString[index] = decoded;
              encoded = "";
              index = 50;
              state = 49;
              continue outer;
            case 49:
              arrayOfString[index] = decoded;
              encoded = "";
              index = 51;
              state = 50;
              continue outer;
            case 50:
              arrayOfString[index] = decoded;
              break outer;
            default:
              arrayOfString[index] = decoded;
              encoded = "";
              index = 1;
              state = 0;
              continue outer;
          }
        }
        checkEnd = false;
      }
    }
    z_2 = arrayOfString;
    a_3 = null;
  }
}
