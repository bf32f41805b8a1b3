/*
 * Checks under Robolectric that the cell collector reads a GSM phone's serving cell and its
 * neighbours, and that it returns null when the permission named in its table was not granted. The
 * phone is a TelephonyManager subclass shaped through its shadow. It is reached through a context
 * wrapper that hands it out under the collector's own service name.
 */
package cn.jpush.android.cell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class CellCollectorTest {
    @Test
    public void collectsServingAndNeighbourCellsOfGsm() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric keeps no neighbouring cells: this phone answers with two (the second has no cid)
        final TelephonyManager telephony = new TelephonyManager(app) {
            @Override
            public List<NeighboringCellInfo> getNeighboringCellInfo() {
                return Arrays.asList(new NeighboringCellInfo(7, 2001), new NeighboringCellInfo(9, 65535));
            }
        };
        // the collector asks for the telephony service and permission under its table's names
        Context context = new ContextWrapper(app) {
            @Override
            public Object getSystemService(String name) {
                return CellCollector.cellStrings[2].equals(name) ? telephony : super.getSystemService(name);
            }
        };
        // The grant uses the name the collector checks. The second test leaves it out, and that
        // alone makes collectCellInfo return null.
        shadowOf(app).grantPermissions(CellCollector.cellStrings[0]);
        ShadowTelephonyManager phone = shadowOf(telephony);
        GsmCellLocation location = new GsmCellLocation();
        location.setLacAndCid(4100, 1001);
        phone.setCellLocation(location);
        phone.setNetworkOperator("46001");
        phone.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);

        // Built only after the phone is fully set up, because the listener the collector registers
        // is then fetched from this same shadow.
        CellCollector collector = new CellCollector(context);
        // the phone reports the serving cell's signal (asu) to the listener the collector registered
        phone.getListener().onSignalStrengthChanged(12);
        JSONArray cells = collector.collectCellInfo();

        assertTrue(collector.isGsm());
        // The ids come in pairs of cid and signal: the serving cell 1001 with asu 12, then
        // neighbour 2001 with rssi 7. The neighbour whose cid is 65535 does not appear.
        assertArrayEquals(new int[] {1001, 12, 2001, 7}, collector.getNeighborCellIds());
        // Two JSON entries, the same count as the pairs in the id array.
        assertEquals(2, cells.length());
    }

    @Test
    public void withoutPermissionCollectsNothing() {
        // The bare application context has no permission granted, so nothing is collected.
        assertNull(new CellCollector(RuntimeEnvironment.getApplication()).collectCellInfo());
    }
}
