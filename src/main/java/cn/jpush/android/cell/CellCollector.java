/*
 * Gathers the serving cell, its neighbours and, on CDMA phones, the base-station ids and position
 * from TelephonyManager, and turns them into a JSONArray of cell objects. The constructor
 * registers a CellStateListener for cell-location and signal-strength updates. collectCellInfo is
 * the main entry point. It resets the per-scan fields, fills them from the current CellLocation,
 * asks getNeighborCellIds for id/strength pairs, and emits one JSON object per pair. When a CDMA
 * location was read, it instead returns the single object built by getCdmaSummary through
 * CellRecord. The permission name, service name, JSON keys and reflective method names all come
 * from the cellStrings table.
 */
package cn.jpush.android.cell;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import cn.jpush.android.util.IntentUtil;
import cn.jpush.android.util.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CellCollector
{
    /**
     * Indexed by fixed position, so reordering it breaks every lookup. Index 0 is the permission
     * checked before telephony access, 1 the CellRecord tag and 2 the system service name. Indexes
     * 15, 17, 11, 13 and 23 are reflective method names, and the rest are JSON keys or log text.
     */
    static final String[] cellStrings;
    /**
     * Package-visible and starts at 0. In this file it is only read, as the serving cell's
     * strength in the first pair returned by getNeighborCellIds.
     */
    int servingRssi = 0;
    /**
     * Holds the last CellRecord.toString() produced by a CDMA read.
     */
    private String cellSummary;
    private int baseStationId = 0;
    private int cid = 0;
    /**
     * Set only after the CDMA ids are read in collectCellInfo. When true, the returned array is
     * replaced by the single CDMA summary object.
     */
    private boolean located = false;
    private boolean isGsm = false;
    private int lac = 0;
    /**
     * Degrees, converted from the CDMA quarter-second units. collectCellInfo does not reset these
     * or the CDMA ids below, so they keep the previous scan's values when a scan finds no CDMA
     * location.
     */
    private double latitude = 0.0D;
    private double longitude = 0.0D;
    private int mcc = 0;
    private int mnc = 0;
    private int networkId = 0;
    private int systemId = 0;
    private String networkType = "";
    private String connectionType = "";
    private String operatorName = "";
    /**
     * Cleared at the start of collectCellInfo. Every successful CDMA read in any of the three
     * reading methods appends a record, so a located scan adds two: one from collectCellInfo and
     * one from getCdmaSummary.
     */
    private ArrayList<CellRecord> cellList = new ArrayList<CellRecord>();
    private Context context = null;
    private PhoneStateListener cellListener;
    /**
     * Stays null when the permission is missing or setup threw. Later calls on it then throw, and
     * the surrounding catch blocks absorb this; collectCellInfo returns null in that case.
     */
    private TelephonyManager telephonyManager;
    
    public CellCollector(Context context)
    {
        this.context = context;
        // Without the permission, no listener is registered and telephonyManager is left null.
        if (IntentUtil.hasPermission(context, cellStrings[0]))
        {
            try
            {
                this.cellListener = new CellStateListener(this);
                this.telephonyManager = ((TelephonyManager)context.getSystemService(cellStrings[2]));
                // One registration covers both cell-location and signal-strength events by OR-ing
                // the two flags.
                this.telephonyManager.listen(this.cellListener, PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_SIGNAL_STRENGTH);
            }
            catch (Exception e)
            {
                Logger.d();
            }
        }
    }
    
    /**
     * Re-reads the current CDMA location and returns its CellRecord text. It returns null when the
     * phone is not CDMA, the permission is missing, or any step throws.
     */
    private String getCdmaSummary()
    {
        // A null context skips the permission test and goes straight to the reads.
        if ((this.context == null) || (IntentUtil.hasPermission(this.context, cellStrings[0])))
        {
            try
            {
                CellLocation cellLocation = this.telephonyManager.getCellLocation();
                String networkOperator = this.telephonyManager.getNetworkOperator();
                int length = networkOperator.length();
                // Only a five-digit operator code is split here, e.g. "46003" gives mcc 460 and
                // mnc 3.
                if (length == 5)
                {
                    mcc = Integer.parseInt(networkOperator.substring(0, 3));
                    mnc = Integer.parseInt(networkOperator.substring(3, length));
                }
                if ((this.telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) && ((cellLocation instanceof CdmaCellLocation)) && (cellLocation != null))
                {
                    CdmaCellLocation cdmaLocation = (CdmaCellLocation)cellLocation;
                    // CDMA base-station coordinates count quarter seconds, which is 14400 per
                    // degree; e.g. 576000 / 14400 = 40.0 degrees.
                    latitude = (cdmaLocation.getBaseStationLatitude() / 14400.0D);
                    longitude = (cdmaLocation.getBaseStationLongitude() / 14400.0D);
                    systemId = cdmaLocation.getSystemId();
                    baseStationId = cdmaLocation.getBaseStationId();
                    networkId = cdmaLocation.getNetworkId();
                    
                    new StringBuilder().append(systemId);
                    Logger.debugVerbose();
                    new StringBuilder().append(baseStationId);
                    Logger.debugVerbose();
                    new StringBuilder().append(networkId);
                    Logger.debugVerbose();
                    CellRecord record = new CellRecord();
                    record.setBaseStationId(baseStationId);
                    record.setNetworkId(networkId);
                    record.setSystemId(systemId);
                    // Parses the mcc again from the first three characters. A shorter operator
                    // string throws here, and the catch turns that into a null result.
                    record.setMcc(Integer.parseInt(networkOperator.substring(0, 3)));
                    record.setTag(cellStrings[1]);
                    cellList.add(record);
                    
                    new StringBuilder().append(record.getBaseStationId());
                    Logger.trace();
                    cellSummary = record.toString();
                    return cellSummary;
                }
            }
            catch (Exception e)
            {
            }
            // Reached when the phone is not CDMA, the location is not a CdmaCellLocation, or an
            // exception was swallowed.
            return null;
        }
        
        return null;
    }
    
    public final int getBaseStationId()
    {
        return this.baseStationId;
    }
    
    /**
     * Does the same CDMA read as getCdmaSummary but returns the record through
     * CellRecord.toJsonArray. It leaves cellSummary untouched and prints the stack trace on
     * failure.
     */
    public final JSONArray getCdmaCellArray()
    {
        if ((this.context == null) || (IntentUtil.hasPermission(this.context, cellStrings[0])))
        {
            try
            {
                CellLocation cellLocation = this.telephonyManager.getCellLocation();
                String networkOperator = this.telephonyManager.getNetworkOperator();
                int length = networkOperator.length();
                if (length == 5)
                {
                    mcc = Integer.parseInt(networkOperator.substring(0, 3));
                    mnc = Integer.parseInt(networkOperator.substring(3, length));
                }
                if ((this.telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) && ((cellLocation instanceof CdmaCellLocation)) && (cellLocation != null))
                {
                    CdmaCellLocation cdmaLocation = (CdmaCellLocation)cellLocation;
                    this.latitude = (cdmaLocation.getBaseStationLatitude() / 14400.0D);
                    this.longitude = (cdmaLocation.getBaseStationLongitude() / 14400.0D);
                    this.systemId = cdmaLocation.getSystemId();
                    this.baseStationId = cdmaLocation.getBaseStationId();
                    this.networkId = cdmaLocation.getNetworkId();
                    
                    new StringBuilder().append(systemId);
                    Logger.debugVerbose();
                    new StringBuilder().append(baseStationId);
                    Logger.debugVerbose();
                    new StringBuilder().append(networkId);
                    Logger.debugVerbose();
                    CellRecord record = new CellRecord();
                    record.setBaseStationId(baseStationId);
                    record.setNetworkId(networkId);
                    record.setSystemId(systemId);
                    record.setMcc(Integer.parseInt(networkOperator.substring(0, 3)));
                    record.setTag(cellStrings[1]);
                    this.cellList.add(record);
                    return record.toJsonArray();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }
        return null;
    }
    
    public final JSONArray collectCellInfo()
    {
        CellLocation cellLocation = null;
        try
        {
            // If telephonyManager is null, the resulting exception lands in the catch, so
            // cellLocation stays null.
            cellLocation = this.telephonyManager.getCellLocation();
        }
        catch (Exception e)
        {
            Logger.i();
        }
        if (cellLocation == null)
        {
            Logger.d(cellStrings[3], cellStrings[12]);
            // Returning before the reset below means a failed scan leaves the previous scan's
            // fields and cellList intact.
            return null;
        }
        
        // Clears the per-scan GSM and operator fields so values from an earlier scan cannot leak
        // into this one.
        this.isGsm = false;
        this.located = false;
        this.cid = 0;
        this.lac = 0;
        this.mcc = 0;
        this.mnc = 0;
        this.networkType = "";
        this.connectionType = "";
        this.operatorName = "";
        this.cellList.clear();
        if ((this.context == null) || (IntentUtil.hasPermission(this.context, cellStrings[0])))
        {
            CellLocation currentLocation = null;
            try
            {
                currentLocation = this.telephonyManager.getCellLocation();
            }
            catch (Exception e)
            {
                Logger.i();
            }
            if (currentLocation == null)
            {
                Logger.verbose();
            }
            else
            {
                this.operatorName = this.telephonyManager.getNetworkOperatorName();
                // Converts the numeric network type to a name through IntentUtil.
                this.networkType = IntentUtil.getNetworkTypeName(this.telephonyManager.getNetworkType());
                this.connectionType = IntentUtil.getConnectionType(this.context);
                new StringBuilder(cellStrings[8]).append(this.networkType).append(cellStrings[24]).append(this.operatorName).append(cellStrings[16]).append(this.connectionType);
                Logger.verbose();
                // Stays 0 if getPhoneType throws, which then skips the CDMA branch below.
                int phoneType = 0;
                try
                {
                    phoneType = this.telephonyManager.getPhoneType();
                    // Only a GsmCellLocation sets cid and lac. For any other type cid stays 0, so
                    // getNeighborCellIds returns an empty array.
                    if ((currentLocation instanceof GsmCellLocation))
                    {
                        this.isGsm = true;
                        GsmCellLocation gsmLocation = (GsmCellLocation)currentLocation;
                        this.cid = gsmLocation.getCid();
                        this.lac = gsmLocation.getLac();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                try
                {
                    String networkOperator = this.telephonyManager.getNetworkOperator();
                    int length = networkOperator.length();
                    // Unlike the other readers, this accepts any length over three, e.g. "310260"
                    // gives mcc 310 and mnc 260.
                    if (length > 3)
                    {
                        this.mcc = Integer.parseInt(networkOperator.substring(0, 3));
                        this.mnc = Integer.parseInt(networkOperator.substring(3, length));
                    }
                    if (phoneType == TelephonyManager.PHONE_TYPE_CDMA)
                    {
                        if ((currentLocation instanceof CdmaCellLocation))
                        {
                            CdmaCellLocation cdmaLocation = (CdmaCellLocation)currentLocation;
                            this.latitude = (cdmaLocation.getBaseStationLatitude() / 14400.0D);
                            this.longitude = (cdmaLocation.getBaseStationLongitude() / 14400.0D);
                            this.systemId = cdmaLocation.getSystemId();
                            this.baseStationId = cdmaLocation.getBaseStationId();
                            this.networkId = cdmaLocation.getNetworkId();
                            
                            new StringBuilder(cellStrings[21]).append(this.systemId).append(cellStrings[10]).append(this.baseStationId).append(cellStrings[6]).append(this.networkId);
                            Logger.debugVerbose();
                            CellRecord record = new CellRecord();
                            record.setBaseStationId(this.baseStationId);
                            record.setNetworkId(this.networkId);
                            record.setSystemId(this.systemId);
                            // Guards the mcc parse so a short operator string does not abort the
                            // record.
                            if ((networkOperator != null) && (networkOperator.length() >= 3))
                                record.setMcc(Integer.parseInt(networkOperator.substring(0, 3)));
                            record.setTag(cellStrings[1]);
                            this.cellList.add(record);
                            new StringBuilder(cellStrings[14]).append(record.getBaseStationId());
                            Logger.trace();
                            this.cellSummary = record.toString();
                            // Marks the scan as located, which later switches the output to the
                            // single summary object.
                            this.located = true;
                        }
                        else
                        {
                            // Read the CDMA values through reflection from other location classes.
                            Class<?> locationClass = currentLocation.getClass();
                            Class[] noParameters = new Class[0];
                            // Each looked-up method must exist and return an Integer. Otherwise
                            // the exception reaches the catch below, located stays false, and any
                            // ids already assigned keep their new values.
                            Method baseStationIdMethod = locationClass.getMethod(cellStrings[15], noParameters);
                            Method systemIdMethod = locationClass.getMethod(cellStrings[17], noParameters);
                            Method networkIdMethod = locationClass.getMethod(cellStrings[11], noParameters);
                            Object[] noArguments = new Object[0];
                            this.baseStationId = ((Integer)baseStationIdMethod.invoke(currentLocation, noArguments)).intValue();
                            this.systemId = ((Integer)systemIdMethod.invoke(currentLocation, noArguments)).intValue();
                            this.networkId = ((Integer)networkIdMethod.invoke(currentLocation, noArguments)).intValue();
                            Method latitudeMethod = locationClass.getMethod(cellStrings[13], noParameters);
                            Method longitudeMethod = locationClass.getMethod(cellStrings[23], noParameters);
                            this.latitude = ((Integer)latitudeMethod.invoke(currentLocation, noArguments)).intValue() / 14400.0D;
                            this.longitude = ((Integer)longitudeMethod.invoke(currentLocation, noArguments)).intValue() / 14400.0D;
                            this.located = true;
                        }
                    }
                }
                catch (Exception e)
                {
                    Logger.i();
                }
            }
        }
        else
        {
            Logger.d();
        }
        
        JSONArray array = new JSONArray();
        // Returns a flat array of cid/strength pairs.
        int[] cellIds = getNeighborCellIds();
        long currentLac = this.lac;
        int currentMcc = this.mcc;
        int currentMnc = this.mnc;
        // Fewer than two entries, meaning no cid or a cid without neighbours, becomes a single
        // pair of cid and -60. Because -60 lies outside 0..31, that pair's signal comes out as 0.
        if (cellIds.length < 2)
        {
            cellIds = new int[2];
            cellIds[0] = cid;
            cellIds[1] = -60;
        }
        // Steps over pairs, and the i <= 4 bound keeps at most three of them (i = 0, 2, 4); any
        // fourth neighbour pair is dropped.
        for (int i = 0; (i < cellIds.length) && (i <= 4); i += 2)
        {
            int strength = cellIds[i + 1];
            int signal = 0;
            // Converts a 0..31 strength to dBm, e.g. 20 gives -113 + 40 = -73. Any other value,
            // such as 99 or -60, leaves signal at 0.
            if ((strength >= 0) && (strength <= 31))
            {
                signal = -113 + 2 * strength;
            }
            try
            {
                JSONObject cellObject = new JSONObject();
                cellObject.put(cellStrings[5], cellIds[i]);
                // Every object, neighbours included, carries the serving cell's lac, mcc and mnc.
                cellObject.put(cellStrings[4], currentLac);
                cellObject.put(cellStrings[9], currentMcc);
                cellObject.put(cellStrings[19], currentMnc);
                cellObject.put(cellStrings[22], signal);
                cellObject.put(cellStrings[18], 0);
                cellObject.put(cellStrings[7], networkType);
                cellObject.put(cellStrings[25], connectionType);
                cellObject.put(cellStrings[20], operatorName);
                array.put(cellObject);
            }
            catch (Exception e)
            {
                e.getMessage();
                Logger.e();
            }
        }
        if (located)
        {
            try
            {
                // Calls getCdmaSummary, which reads telephony again and appends another
                // CellRecord. A null result throws NullPointerException and non-JSON text throws
                // JSONException; both are caught. Because array is reassigned only after a
                // successful parse, a failure keeps the per-pair array.
                JSONObject summaryObject = new JSONObject(getCdmaSummary());
                array = new JSONArray();
                array.put(summaryObject);
            }
            catch (JSONException e)
            {
            }
            catch (NullPointerException e)
            {
            }
        }
        return array;
    }
    
    /**
     * Returns [cid, strength, cid, strength, ...] starting with the serving cell, or fewer entries
     * when data is missing.
     */
    public final int[] getNeighborCellIds()
    {
        int[] cellIds;
        // With no GSM cid, it returns an empty array without touching telephonyManager.
        if (this.cid == 0)
        {
            cellIds = new int[0];
        }
        else
        {
            List<NeighboringCellInfo> neighbors = this.telephonyManager.getNeighboringCellInfo();
            if ((neighbors == null) || (neighbors.size() == 0))
            {
                // A lone cid with no strength. Its length of 1 makes collectCellInfo substitute
                // its default pair.
                cellIds = new int[1];
                cellIds[0] = cid;
            }
            else
            {
                // Sized for the serving pair plus one pair per neighbour, e.g. three neighbours
                // give 8 slots.
                int capacity = 2 + 2 * neighbors.size();
                int[] collected = new int[capacity];
                collected[0] = cid;
                collected[1] = servingRssi;
                int count = 2;
                Iterator<NeighboringCellInfo> iterator = neighbors.iterator();
                while (iterator.hasNext())
                {
                    NeighboringCellInfo cellInfo = iterator.next();
                    int neighborCid = cellInfo.getCid();
                    // Neighbours whose cid is not positive or equals 65535 are skipped, which
                    // leaves unused slots at the end.
                    if ((neighborCid > 0) && (neighborCid != 65535))
                    {
                        collected[count++] = neighborCid;
                        collected[count++] = cellInfo.getRssi();
                    }
                }
                // Trims to the filled slots, e.g. cid 100 with neighbours (200, rssi 15) and (-1,
                // 9) yields [100, servingRssi, 200, 15].
                cellIds = new int[count];
                System.arraycopy(collected, 0, cellIds, 0, count);
            }
        }
        return cellIds;
    }
    
    public final boolean isLocated()
    {
        return this.located;
    }
    
    public final boolean isGsm()
    {
        return this.isGsm;
    }
    
    public final float getAccuracy()
    {
        // Runs the neighbour query only for an unlocated GSM scan and discards its result. The
        // same constant is returned in every case.
        if (!this.located && this.isGsm)
        {
            getNeighborCellIds();
        }
        return 1.0653532E9f;
    }
    
    /**
     * Each character is XORed with a key picked by its position mod 5 (7, 50, 2, 55, 59); applying
     * the same key cycle again restores the input. Results are interned and stored in cellStrings.
     */
    static
    {
        // Decodes the obfuscated string table.
        String[] encoded = new String[] {
                "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "", "" };
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++)
        {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++)
            {
                int key;
                switch (i % 5)
                {
                    case 0:
                        key = 7;
                        break;
                    case 1:
                        key = 50;
                        break;
                    case 2:
                        key = 2;
                        break;
                    case 3:
                        key = 55;
                        break;
                    default:
                        key = 59;
                        break;
                }
                chars[i] = (char) (key ^ chars[i]);
            }
            decoded[n] = new String(chars).intern();
        }
        cellStrings = decoded;
    }
}
