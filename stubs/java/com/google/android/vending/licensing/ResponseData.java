// Stand-in for the Play licensing library's (LVL) ResponseData: the fields of a licence server's signed answer,
// "code|nonce|package|versionCode|userId|timestamp[:extras]".
package com.google.android.vending.licensing;

/**
 * The library's ResponseData also joins its six main fields back with '|' in toString; this one
 * keeps Object's toString.
 */
public class ResponseData
{
    public int responseCode;
    public int nonce;
    public String packageName;
    public String versionCode;
    public String userId;
    public long timestamp;
    public String extra;

    public static ResponseData parse(String responseData)
    {
        int index = responseData.indexOf(':');
        String mainData = index == -1 ? responseData : responseData.substring(0, index);
        String extraData = index == -1 ? "" : responseData.substring(index + 1);
        String[] fields = mainData.split("\\|", -1);
        if (fields.length < 6)
            throw new IllegalArgumentException("Wrong number of fields.");
        ResponseData data = new ResponseData();
        data.extra = extraData;
        data.responseCode = Integer.parseInt(fields[0]);
        data.nonce = Integer.parseInt(fields[1]);
        data.packageName = fields[2];
        data.versionCode = fields[3];
        data.userId = fields[4];
        data.timestamp = Long.parseLong(fields[5]);
        return data;
    }
}
