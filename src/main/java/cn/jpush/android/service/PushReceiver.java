/*
 * Receives system and SDK broadcasts and routes each one by its action to push-service, reporting,
 * notification, install, toast and connectivity handling. onReceive drops a null intent or action
 * and requires SdkConfig.init to succeed before any branch runs. It then matches the action
 * against entries of STRINGS, a 52-entry table that the static initializer fills in index order,
 * so every lookup depends on that table being complete. Package add and remove broadcasts are cut
 * down to a package name and reported. The add path also reads a TaskRecorder record to open an
 * activity and cancel its notification. Connectivity changes write the shared
 * PushService.networkConnected flag.
 */
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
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

/**
 * Keeps no per-instance state; each onReceive call works only from the intent, the context and
 * static members, so one broadcast never affects the next through instance fields.
 */
public class PushReceiver extends BroadcastReceiver
{
  /**
   * Indexed table of strings used as log tags, action names, extra keys and message fragments; the
   * index, not the text, picks which branch or key is used.
   */
  private static final String[] STRINGS;
  public static DownloadInfo downloadInfo;

  @Override
  public void onReceive(Context context, Intent intent)
  {
    if (intent == null)
    {
      // A null intent is logged and ignored rather than dispatched.
      Logger.d(STRINGS[12], STRINGS[7]);
      return;
    }

    String action;
    // The NullPointerException catch treats a failure while reading the action the same way as a
    // null action: log and return.
    try
    {
      action = intent.getAction();
      if (action == null)
      {
        Logger.d(STRINGS[12], STRINGS[27]);
        return;
      }
      Logger.debug(STRINGS[12], new StringBuilder(STRINGS[4]).append(action).toString());
    }
    catch (NullPointerException e)
    {
      Logger.d(STRINGS[12], STRINGS[27]);
      return;
    }

    // Initialization uses the application context; if it reports false, no action branch runs,
    // including reporting and connectivity handling.
    if (!SdkConfig.init(context.getApplicationContext()))
    {
      return;
    }

    if (action.equals(STRINGS[46]))
    {
      // Notifications are rescheduled before the push service is started for this action.
      NotificationScheduler.getInstance(context).rescheduleNotifications(context);
      ServiceInterface.startPushService(context, 500);
    }
    else if (action.equals(STRINGS[51]))
    {
      String data = intent.getDataString();
      if (data == null)
      {
        Logger.d(STRINGS[12], action + STRINGS[47]);
        return;
      }
      // The data must start with STRINGS[15] and be longer than 8 characters after trimming, so
      // the substring below always leaves at least one character; a 12-character string leaves a
      // 4-character name.
      if ((data.trim().length() <= 8) || (!data.startsWith(STRINGS[15])))
      {
        Logger.d(STRINGS[12], new StringBuilder(STRINGS[16]).append(data).toString());
        return;
      }
      // strip the 8-character scheme prefix, leaving the package name
      data = data.substring(8);
      // The record is read by package name, and the add event below is reported even when no
      // record exists.
      String record = TaskRecorder.read(context, data);
      EventReporter.report(context, PackageReport.added(data));
      try
      {
        if (TextUtils.isEmpty(record)) {
          return;
        }
        // A record holds up to three fields joined by TaskRecorder.SEPARATOR: message id, activity
        // class name and an optional notification key; missing trailing fields fall back to empty
        // strings.
        String[] parts = record.split(TaskRecorder.SEPARATOR);
        if (parts.length <= 0) {
          return;
        }
        String messageId = parts[0];
        // Event 1002 is reported for the message as soon as a record with a message id is found,
        // before any activity launch is attempted.
        EventReporter.report(messageId, 1002, context);
        String activityClassName = parts.length >= 2 ? parts[1] : "";
        String openTarget = "";
        if (parts.length >= 3) {
          openTarget = parts[2];
        }
        Logger.e();
        // The activity is launched only when the class name differs from STRINGS[45]; event 1100
        // is reported only when the launch was attempted and returned false.
        if ((!activityClassName.equals(STRINGS[45])) && (!IntentUtil.startActivity(context, data, activityClassName)))
        {
          Logger.debug();
          EventReporter.report(messageId, 1100, context);
        }
        // The notification is cancelled by the third record field when present, otherwise by the
        // message id; for example a record with only id and class cancels by id.
        NotificationFactory.cancelNotification(context, !TextUtils.isEmpty(openTarget) ? openTarget : messageId);
      }
      catch (Exception e)
      {
        e.getMessage();
        Logger.e();
      }
    }
    else if (action.equals(STRINGS[49]))
    {
      String data = intent.getDataString();
      if (data == null)
      {
        Logger.d(STRINGS[12], action + STRINGS[47]);
        return;
      }
      // Uses the same prefix and length rule as the add branch before stripping 8 characters;
      // removals send only the package report, with no record lookup.
      if ((data.trim().length() <= 8) || (!data.startsWith(STRINGS[15])))
      {
        Logger.d(STRINGS[12], new StringBuilder(STRINGS[16]).append(data).toString());
        return;
      }
      data = data.substring(8);
      EventReporter.report(context, PackageReport.removed(data));
    }
    else if (action.equals(STRINGS[6]))
    {
      ServiceInterface.startPushService(context);
    }
    else if (action.equals(STRINGS[2]))
    {
      DownloadInfo info = (DownloadInfo) intent.getSerializableExtra(STRINGS[48]);
      // Only download infos that report themselves as APK tasks are handled; the cast below relies
      // on isApkTask meaning the object is an ApkDownloadInfo.
      if ((info != null) && (info.isApkTask()))
      {
        EventReporter.report(info.messageId, 1015, context);
        ApkDownloadInfo apkInfo = (ApkDownloadInfo) info;
        Intent installIntent = new Intent();
        // A receiver context is not an activity, so Android requires FLAG_ACTIVITY_NEW_TASK to
        // start an activity from it.
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        installIntent.setAction(STRINGS[14]);
        installIntent.setDataAndType(Uri.fromFile(new File(apkInfo.apkPath)), STRINGS[38]);
        context.startActivity(installIntent);
      }
    }
    else if (action.startsWith(STRINGS[19]))
    {
      // An int extra of 0, which is also the default when absent, applies the stopped-service and
      // can-show-notification gates; any other value skips both checks.
      int act = intent.getIntExtra(STRINGS[1], 0);
      new StringBuilder(STRINGS[30]).append(act);
      Logger.debug();
      if (act == 0)
      {
        if (ServiceInterface.isStopped(context))
        {
          Logger.info();
          return;
        }
        if (!IntentUtil.canShowNotification(context))
        {
          Logger.info();
          return;
        }
      }
      String data = intent.getStringExtra(STRINGS[37]);
      if (TextUtils.isEmpty(data))
      {
        Logger.d(STRINGS[12], STRINGS[50]);
      }
      else
      {
        String title = intent.getStringExtra(STRINGS[35]);
        // The message is parsed from the payload string together with three further string extras;
        // a null result is logged and the broadcast is left untouched.
        PushMessage message = PushMessageHandler.parse(context, data,
            intent.getStringExtra(STRINGS[21]), title, intent.getStringExtra(STRINGS[20]));
        if (message == null)
        {
          Logger.d();
        }
        else
        {
          // Marks the message as delivered through a broadcast before it is shown.
          message.viaBroadcast = true;
          PushMessageHandler.show(context, message);
          // abortBroadcast stops an ordered broadcast from reaching lower-priority receivers once
          // this receiver has shown the message.
          abortBroadcast();
        }
      }
    }
    else if (action.startsWith(STRINGS[36]))
    {
      // When the boolean extra is true this branch only shows a toast; otherwise it reports and
      // forwards the broadcast.
      if (intent.getBooleanExtra(STRINGS[22], false))
      {
        String data = intent.getStringExtra(STRINGS[41]);
        int act = intent.getIntExtra(STRINGS[28], -1);
        // An int extra of -1, also the default, shows a plain toast; any other value builds a
        // highlighted message, and only if the data text is non-empty.
        if (act == -1)
        {
          String title = intent.getStringExtra(STRINGS[40]);
          Toast toast = Toast.makeText(context, data, Toast.LENGTH_LONG);
          View view = toast.getView();
          // The default toast view is changed only if it is a LinearLayout whose first child is a
          // TextView; otherwise, including a null view, the toast shows the plain data text.
          if ((view instanceof LinearLayout)) {
            View childView = ((LinearLayout) view).getChildAt(0);
            if ((childView instanceof TextView)) {
              TextView textView = (TextView) childView;
              if (!TextUtils.isEmpty(title)) {
                textView.setText(title);
              }
              textView.setTextSize(13.0F);
            }
          }
          toast.show();
        }
        else if (!TextUtils.isEmpty(data))
        {
          String title = STRINGS[10];
          String append = STRINGS[29];
          String middle = STRINGS[34];
          String suffix = STRINGS[42];
          // Codes 1 and 2 swap the appended text and suffix; any other code keeps the defaults set
          // just above.
          switch (act) {
            case 1:
              append = STRINGS[3];
              middle = STRINGS[34];
              suffix = STRINGS[0];
              break;
            case 2:
              append = STRINGS[25];
              middle = STRINGS[34];
              suffix = STRINGS[33];
              break;
            default:
              break;
          }
          // The message is title, data, appended text, middle text, suffix, then a closing string;
          // the span offsets below depend on this exact order.
          StringBuilder sb = new StringBuilder();
          sb.append(title).append(data).append(append).append(middle).append(suffix).append(STRINGS[31]);
          SpannableStringBuilder msg = new SpannableStringBuilder(sb);
          // highlight the data, the appended part and the suffix
          int dataStart = title.length();
          int dataEnd = data.length() + dataStart;
          msg.setSpan(new ForegroundColorSpan(-13527041), dataStart, dataEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
          // The appended span starts 2 characters into the appended text and ends at its end, so
          // its first two characters stay uncolored; an appended text shorter than 2 characters
          // would give an end before the start.
          int appendStart = dataEnd + 2;
          int appendEnd = append.length() + appendStart - 2;
          msg.setSpan(new ForegroundColorSpan(-13527041), appendStart, appendEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
          // The suffix offset is computed from appendEnd, which equals the end of the appended
          // text, plus the middle length, so it lands on the first suffix character.
          int suffixStart = appendEnd + middle.length();
          int suffixLength = suffix.length();
          msg.setSpan(new ForegroundColorSpan(-13527041), suffixStart, suffixLength + suffixStart, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
          Toast toast = Toast.makeText(context, data, Toast.LENGTH_LONG);
          View view = toast.getView();
          if ((view instanceof LinearLayout)) {
            View childView = ((LinearLayout) view).getChildAt(0);
            if ((childView instanceof TextView)) {
              TextView textView = (TextView) childView;
              if (msg != null) {
                textView.setText(msg);
              }
              textView.setTextSize(13.0F);
            }
          }
          toast.show();
        }
      }
      else
      {
        String data = intent.getStringExtra(STRINGS[18]);
        if (!TextUtils.isEmpty(data)) {
          String title = intent.getStringExtra(STRINGS[8]);
          new StringBuilder(STRINGS[26]).append(title);
          Logger.debug();
          // Event 1000 is reported unless the title extra is present and empty; a missing title
          // still reports.
          if (!((title != null) && ("".equals(title)))) {
            EventReporter.report(data, 1000, context);
          }
        }

        // With no receiver registered for action STRINGS[5], the app is launched instead of
        // forwarding the broadcast.
        if (!IntentUtil.hasReceiver(context, STRINGS[5], true))
        {
          Logger.debug(STRINGS[12], STRINGS[23]);
          IntentUtil.launchApp(context);
        }
        else
        {
          Intent forwardIntent = new Intent(STRINGS[5]);
          // All extras of the incoming intent are copied so the target receiver sees the same
          // payload.
          forwardIntent.putExtras(intent.getExtras());
          String category = intent.getStringExtra(STRINGS[24]);
          // The category extra chooses which app receives the forwarded broadcast; when it is
          // empty the current package name is used.
          if (TextUtils.isEmpty(category))
            category = context.getPackageName();
          forwardIntent.addCategory(category);
          new StringBuilder(STRINGS[9]).append(category);
          Logger.info();
          // The broadcast is sent with a permission made from the category plus STRINGS[39], so
          // only receivers holding that permission get it.
          context.sendBroadcast(forwardIntent, category + STRINGS[39]);
        }
      }
    }
    else if (action.equalsIgnoreCase(STRINGS[44]))
    {
      // A missing NetworkInfo extra ends handling without touching the connection flag or sending
      // a state change.
      NetworkInfo networkInfo = intent.getParcelableExtra(STRINGS[43]);
      if (networkInfo == null) {
        Logger.d();
        return;
      }

      new StringBuilder(STRINGS[13]).append(networkInfo.toString());
      Logger.debug();
      // Changes on the MMS and SUPL mobile connection types are ignored, so they do not switch the
      // push connection state.
      if ((ConnectivityManager.TYPE_MOBILE_MMS == networkInfo.getType()) || (ConnectivityManager.TYPE_MOBILE_SUPL == networkInfo.getType())) {
        Logger.debug();
        return;
      }

      boolean connected;
      // When this boolean extra is true the change counts as a disconnect whatever the reported
      // state.
      if (intent.getBooleanExtra(STRINGS[17], false)) {
        Logger.debug();
        PushService.networkConnected = false;
        ServiceInterface.onNetworkDisconnected(context);
        connected = false;
      } else if (NetworkInfo.State.CONNECTED == networkInfo.getState()) {
        Logger.debug();
        // The service is notified before the flag is set true; on disconnect the flag is cleared
        // before the service is notified.
        ServiceInterface.onNetworkConnected(context);
        PushService.networkConnected = true;
        // Pending downloads are dispatched only on a CONNECTED state, not on other non-disconnect
        // states.
        if (DownloadService.hasPendingTasks()) {
          DownloadService.dispatchPending(context);
        }
        connected = true;
      } else if (NetworkInfo.State.DISCONNECTED == networkInfo.getState()) {
        Logger.debug();
        PushService.networkConnected = false;
        ServiceInterface.onNetworkDisconnected(context);
        connected = false;
      } else {
        new StringBuilder(STRINGS[32]).append(networkInfo.getState()).append(STRINGS[11]);
        Logger.debug();
        connected = false;
      }
      // The change is reported as CONNECTING, not as connected, when the network came up, and as
      // DISCONNECTED in every other case that reaches here.
      ConnectingHelper.sendConnectionChanged(context, connected ? ConnectionState.CONNECTING : ConnectionState.DISCONNECTED);
    }
  }

  static
  {
    // Builds the string table; every character is XORed with a repeating five-value key.
    String[] table = new String[52];
    // The state starts at -1, so the first pass takes the default branch, fills index 0 and sets
    // index 1 and state 0.
    int state = -1;
    String encoded = "";
    int index = 0;
    outer:
    while (true)
    {
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      int pos = 0;
      // A single-character input skips the first end check and is transformed at once; longer
      // inputs check the end first.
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
            // The key is chosen by character position mod 5, so positions 0 and 5 use the same key
            // value.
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
          // Each state stores the finished string at the current index, then moves to the next
          // index and next state; state n fills index n+1.
          switch (state) {
            case 0:
              table[index] = decoded;
              encoded = "";
              index = 2;
              state = 1;
              continue outer;
            case 1:
              table[index] = decoded;
              encoded = "";
              index = 3;
              state = 2;
              continue outer;
            case 2:
              table[index] = decoded;
              encoded = "";
              index = 4;
              state = 3;
              continue outer;
            case 3:
              table[index] = decoded;
              encoded = "";
              index = 5;
              state = 4;
              continue outer;
            case 4:
              table[index] = decoded;
              encoded = "";
              index = 6;
              state = 5;
              continue outer;
            case 5:
              table[index] = decoded;
              encoded = "";
              index = 7;
              state = 6;
              continue outer;
            case 6:
              table[index] = decoded;
              encoded = "";
              index = 8;
              state = 7;
              continue outer;
            case 7:
              table[index] = decoded;
              encoded = "";
              index = 9;
              state = 8;
              continue outer;
            case 8:
              table[index] = decoded;
              encoded = "";
              index = 10;
              state = 9;
              continue outer;
            case 9:
              table[index] = decoded;
              encoded = "";
              index = 11;
              state = 10;
              continue outer;
            case 10:
              table[index] = decoded;
              encoded = "";
              index = 12;
              state = 11;
              continue outer;
            case 11:
              table[index] = decoded;
              encoded = "";
              index = 13;
              state = 12;
              continue outer;
            case 12:
              table[index] = decoded;
              encoded = "";
              index = 14;
              state = 13;
              continue outer;
            case 13:
              table[index] = decoded;
              encoded = "";
              index = 15;
              state = 14;
              continue outer;
            case 14:
              table[index] = decoded;
              encoded = "";
              index = 16;
              state = 15;
              continue outer;
            case 15:
              table[index] = decoded;
              encoded = "";
              index = 17;
              state = 16;
              continue outer;
            case 16:
              table[index] = decoded;
              encoded = "";
              index = 18;
              state = 17;
              continue outer;
            case 17:
              table[index] = decoded;
              encoded = "";
              index = 19;
              state = 18;
              continue outer;
            case 18:
              table[index] = decoded;
              encoded = "";
              index = 20;
              state = 19;
              continue outer;
            case 19:
              table[index] = decoded;
              encoded = "";
              index = 21;
              state = 20;
              continue outer;
            case 20:
              table[index] = decoded;
              encoded = "";
              index = 22;
              state = 21;
              continue outer;
            case 21:
              table[index] = decoded;
              encoded = "";
              index = 23;
              state = 22;
              continue outer;
            case 22:
              table[index] = decoded;
              encoded = "";
              index = 24;
              state = 23;
              continue outer;
            case 23:
              table[index] = decoded;
              encoded = "";
              index = 25;
              state = 24;
              continue outer;
            case 24:
              table[index] = decoded;
              encoded = "";
              index = 26;
              state = 25;
              continue outer;
            case 25:
              table[index] = decoded;
              encoded = "";
              index = 27;
              state = 26;
              continue outer;
            case 26:
              table[index] = decoded;
              encoded = "";
              index = 28;
              state = 27;
              continue outer;
            case 27:
              table[index] = decoded;
              encoded = "";
              index = 29;
              state = 28;
              continue outer;
            case 28:
              table[index] = decoded;
              encoded = "";
              index = 30;
              state = 29;
              continue outer;
            case 29:
              table[index] = decoded;
              encoded = "";
              index = 31;
              state = 30;
              continue outer;
            case 30:
              table[index] = decoded;
              encoded = "";
              index = 32;
              state = 31;
              continue outer;
            case 31:
              table[index] = decoded;
              encoded = "";
              index = 33;
              state = 32;
              continue outer;
            case 32:
              table[index] = decoded;
              encoded = "";
              index = 34;
              state = 33;
              continue outer;
            case 33:
              table[index] = decoded;
              encoded = "";
              index = 35;
              state = 34;
              continue outer;
            case 34:
              table[index] = decoded;
              encoded = "";
              index = 36;
              state = 35;
              continue outer;
            case 35:
              table[index] = decoded;
              encoded = "";
              index = 37;
              state = 36;
              continue outer;
            case 36:
              table[index] = decoded;
              encoded = "";
              index = 38;
              state = 37;
              continue outer;
            case 37:
              table[index] = decoded;
              encoded = "";
              index = 39;
              state = 38;
              continue outer;
            case 38:
              table[index] = decoded;
              encoded = "";
              index = 40;
              state = 39;
              continue outer;
            case 39:
              table[index] = decoded;
              encoded = "";
              index = 41;
              state = 40;
              continue outer;
            case 40:
              table[index] = decoded;
              encoded = "";
              index = 42;
              state = 41;
              continue outer;
            case 41:
              table[index] = decoded;
              encoded = "";
              index = 43;
              state = 42;
              continue outer;
            case 42:
              table[index] = decoded;
              encoded = "";
              index = 44;
              state = 43;
              continue outer;
            case 43:
              table[index] = decoded;
              encoded = "";
              index = 45;
              state = 44;
              continue outer;
            case 44:
              table[index] = decoded;
              encoded = "";
              index = 46;
              state = 45;
              continue outer;
            case 45:
              table[index] = decoded;
              encoded = "";
              index = 47;
              state = 46;
              continue outer;
            case 46:
              table[index] = decoded;
              encoded = "";
              index = 48;
              state = 47;
              continue outer;
            case 47:
              table[index] = decoded;
              encoded = "";
              index = 49;
              state = 48;
              continue outer;
            case 48:
              table[index] = decoded;
              encoded = "";
              index = 50;
              state = 49;
              continue outer;
            case 49:
              table[index] = decoded;
              encoded = "";
              index = 51;
              state = 50;
              continue outer;
            // State 50 fills index 51, the last slot, and leaves both loops, so all 52 entries are
            // set before STRINGS is assigned.
            case 50:
              table[index] = decoded;
              break outer;
            default:
              table[index] = decoded;
              encoded = "";
              index = 1;
              state = 0;
              continue outer;
          }
        }
        checkEnd = false;
      }
    }
    // STRINGS is published only after the whole table is built.
    STRINGS = table;
    downloadInfo = null;
  }
}
