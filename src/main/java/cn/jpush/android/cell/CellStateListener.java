package cn.jpush.android.cell;

import android.telephony.PhoneStateListener;

// CONTRACT: owner local-notification helper (issue 5) rewrites this file.
final class CellStateListener extends PhoneStateListener {
    CellStateListener(CellCollector collector) { throw new UnsupportedOperationException("CONTRACT"); }
}
