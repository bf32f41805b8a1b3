/*
 * Holds one CDMA base-station reading, filled through setters by CellCollector, and renders it
 * with the cellFormat template. toJsonArray parses that rendering as a JSON object and wraps it in
 * a one-element array.
 */
package cn.jpush.android.cell;

import cn.jpush.android.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CellRecord
{
    private int baseStationId;
    private int mcc;
    private int networkId;
    private int systemId;
    private String tag;
    /**
     * Nothing in this class assigns these two fields, so they format as their default 0.0.
     */
    private double latitude;
    private double longitude;
    
    /**
     * toString passes seven values in this order: baseStationId, mcc, networkId, systemId, tag,
     * latitude, longitude. The placeholders in this template must match that order and those
     * types.
     */
    private static final String cellFormat;
    
    static
    {
        // Decodes the obfuscated format string.
        char[] chars = "".toCharArray();
        // Uses the same position-mod-5 XOR scheme as CellCollector, with the key cycle 125, 120,
        // 1, 43, 37.
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 125;
                    break;
                case 1:
                    key = 120;
                    break;
                case 2:
                    key = 1;
                    break;
                case 3:
                    key = 43;
                    break;
                default:
                    key = 37;
                    break;
            }
            chars[i] = (char) (key ^ chars[i]);
        }
        cellFormat = new String(chars).intern();
    }
    
    public final int getBaseStationId()
    {
        return this.baseStationId;
    }
    
    public final void setBaseStationId(int baseStationId)
    {
        this.baseStationId = baseStationId;
    }
    
    public final void setTag(String tag)
    {
        this.tag = tag;
    }
    
    /**
     * Returns null when the text cannot be parsed. For example, toString returning "" makes the
     * JSONObject constructor throw JSONException, so the result is null.
     */
    public final JSONArray toJsonArray()
    {
        JSONArray array = new JSONArray();
        try
        {
            array.put(new JSONObject(toString()));
            return array;
        }
        catch (JSONException e)
        {
            CellRecord.class.getSimpleName();
            e.getMessage();
            Logger.e();
        }
        return null;
    }
    
    public final void setMcc(int mcc)
    {
        this.mcc = mcc;
    }
    
    public final void setSystemId(int systemId)
    {
        this.systemId = systemId;
    }
    
    public final void setNetworkId(int networkId)
    {
        this.networkId = networkId;
    }
    
    @Override
    public String toString()
    {
        // Any formatting failure, such as a placeholder that does not match its argument type, is
        // swallowed, and the empty string is returned. Callers that parse that string as JSON then
        // fail.
        try
        {
            String formatted = String.format(cellFormat, new Object[] { Integer.valueOf(this.baseStationId), Integer.valueOf(this.mcc), Integer.valueOf(this.networkId), Integer.valueOf(this.systemId), this.tag, Double.valueOf(this.latitude), Double.valueOf(this.longitude) });
            return formatted;
        }
        catch (Exception e)
        {
        }
        return "";
    }
}
