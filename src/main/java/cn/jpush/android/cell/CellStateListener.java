package cn.jpush.android.cell;

import android.telephony.PhoneStateListener;

// Keeps CellCollector's serving cell signal current, in asu as NeighboringCellInfo gives its cells'.
final class CellStateListener extends PhoneStateListener {
    private final CellCollector collector;

    CellStateListener(CellCollector collector) {
        this.collector = collector;
    }

    @Override
    public void onSignalStrengthChanged(int asu) {
        collector.servingRssi = asu;
    }
}
