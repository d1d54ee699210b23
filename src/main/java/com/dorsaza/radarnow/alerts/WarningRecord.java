/*
 * Persists one weather warning as a Sugar ORM row and derives display data from it. The status
 * fields visible, canceled, dismissed and isnew hold 0/1 flags. Warnings recomputes visible and
 * priority for each row, and priority then sets listing order. The polygon text is parsed again on
 * each call into GeoPoint vertices, and the center and bounding box are built from those points.
 * Dismissing marks the row and saves it, and a subscription-expiry alert is then deleted outright.
 */
package com.dorsaza.radarnow.alerts;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;

public class WarningRecord extends SugarRecord<WarningRecord>
{
    /**
     * Sort key for listings, with lower values first. It starts at 999 and is rewritten from
     * currentPriority() whenever Warnings refreshes visibility.
     */
    private long priority;
    private int msgid;
    private String html;
    private String key;
    private String event;
    private long visible;
    private int canceled;
    private int flush;
    private String eventcode;
    /**
     * Raw text holding "(lat,lon)" pairs, parsed on demand by getPolygonVertixes().
     */
    private String polygon;
    private String msgType;
    /**
     * Warnings compares expires with System.currentTimeMillis()/1000, so the time fields are
     * treated as epoch seconds. sent and effective order the listing and the dump.
     */
    private long sent;
    private long effective;
    private long expires;
    private long dismissed;
    private long isnew;

    /**
     * A new record starts visible, new, not dismissed and not canceled, with the lowest rank,
     * priority 999, until the next visibility refresh rewrites it.
     */
    public WarningRecord(final Context context)
    {
        super(context);

        setDismissed(0);
        setCanceled(0);
        setVisible(1);
        setIsnew(1);
        setPriority(999);
    }

    @Override
    public String toString()
    {
        return String.format("Alert msgid:[%s] event:[%s] msgType:[%s]", msgid, event, msgType);
    }

    public void clearId() {
        id = null;
    }

    public int getMsgid()
    {
        return msgid;
    }

    /**
     * Accepts the id as text. If the text does not parse as an int, including null, the previous
     * msgid is kept and no error is raised.
     */
    public void setMsgid(final String msgid)
    {
        try
        {
            setMsgid(Integer.parseInt(msgid));
        }
        catch (final Exception ex)
        {
        }
    }

    public void setMsgid(final int msgid)
    {
        this.msgid = msgid;
    }

    public String getHtml()
    {
        return html;
    }

    public void setHtml(final String html)
    {
        this.html = html;
    }

    public String getKey()
    {
        return key;
    }

    public void setKey(final String key)
    {
        this.key = key;
    }

    public String getEvent()
    {
        return event;
    }

    public void setEvent(final String event)
    {
        this.event = event;
    }

    public long getVisible()
    {
        return visible;
    }

    public void setVisible(final long visible)
    {
        this.visible = visible;
    }

    public int getCanceled()
    {
        return canceled;
    }

    public void setCanceled(final int canceled)
    {
        this.canceled = canceled;
    }

    public int getFlush()
    {
        return flush;
    }

    public void setFlush(final int flush)
    {
        this.flush = flush;
    }

    public String getEventcode()
    {
        return eventcode;
    }

    public void setEventcode(final String eventcode)
    {
        this.eventcode = eventcode;
    }

    public String getPolygon()
    {
        return polygon;
    }

    public void setPolygon(final String polygon)
    {
        this.polygon = polygon;
    }

    public String getMsgType()
    {
        return msgType;
    }

    public void setMsgType(final String msgType)
    {
        this.msgType = msgType;
    }

    public long getSent()
    {
        return sent;
    }

    public void setSent(final long sent)
    {
        this.sent = sent;
    }

    public long getEffective()
    {
        return effective;
    }

    public void setEffective(final long effective)
    {
        this.effective = effective;
    }

    public long getExpires()
    {
        return expires;
    }

    public void setExpires(final long expires)
    {
        this.expires = expires;
    }

    public long getDismissed()
    {
        return dismissed;
    }

    public void setDismissed(final long dismissed)
    {
        this.dismissed = dismissed;
    }

    public long getIsnew()
    {
        return isnew;
    }

    public void setIsnew(final long isnew)
    {
        this.isnew = isnew;
    }

    public long getPriority()
    {
        return priority;
    }

    public void setPriority(final long priority)
    {
        this.priority = priority;
    }

    public WarningEventType getEventType()
    {
        // An unresolved or null event code falls back to whatever findByCode returns for "OTHER".
        final WarningEventType type = WarningEventType.findByCode(getEventcode());
        if (type != null)
            return type;
        return WarningEventType.findByCode("OTHER");
    }

    public int currentPriority() {
        // A dismissed record sinks to 999, below an unknown-code record at 998. Otherwise the
        // event type's own priority is used.
        if (getDismissed() != 0)
            return 999;

        final WarningEventType type = WarningEventType.findByCode(getEventcode());
        if (type != null)
            return type.getPriority();
        return 998;
    }

    public int getColorRGB() {
        if (getDismissed() != 0)
            return Color.rgb(0xAA, 0xAA, 0xAA); // grey color

        final WarningEventType type = getEventType();
        return type.getColorRGB();
    }

    public void dismiss() {
        // The record is saved before the expiry-alert check so the dismissal is stored. A
        // subscription-expiry alert is then deleted from the table instead of being kept as
        // dismissed.
        setDismissed(1);
        setIsnew(0);
        save();

        // if subscription expiration alert dismissed - remove it locally
        if (isSubscriptionExpireAlert()) {
            delete();
        }
    }

    public void undismiss() {
        // The record's normal priority returns on the next visibility refresh, but it stays marked
        // as already seen.
        setDismissed(0);
        setIsnew(0);
        save();
    }

    public boolean isSubscriptionExpireAlert() {
        // expiration alert is recognized by event code 'TXT' or msgType 'EXP'
        final String msgType = getMsgType();

        return TextUtils.equals(getEventcode(), "TXT") ||
                TextUtils.equals(msgType, "EXP");
    }

    public static List<WarningRecord> findVisibleWarningsWithPolygon() {
        final List<WarningRecord> warnings = new ArrayList<WarningRecord>();

        // Returns an empty list when warnings are unsupported. Otherwise it keeps the listing
        // records that have polygon text and are not dismissed, in the listing's priority order.
        if (!Warnings.isSupported())
            return warnings;

        final List<WarningRecord> records = Warnings.findRecordsForListing();
        for (final WarningRecord record : records) {
            if (!TextUtils.isEmpty(record.getPolygon()) && record.getDismissed() == 0) {
                warnings.add(record);
            }
        }
        return warnings;
    }

    //region Polygon
    public boolean hasPolygon()  {
        // At least two parsed vertices are required, the same threshold that getCenterLocation()
        // uses.
        return getPolygonVertixes().size() >= 2;
    }

    public List<GeoPoint> getPolygonVertixes(){
        final List<GeoPoint> vertices = new ArrayList<GeoPoint>();

        if (getPolygon() == null) {
            return vertices;
        }

        // Each "(a,b)" pair whose first value begins with a digit yields one vertex, and a pair
        // whose numbers fail to parse is skipped. Example: "(40.1,-75.2)(40.3,-75.0)" gives two
        // points.
        final Pattern pattern = Pattern.compile("\\((\\d{1}.+?),(.+?)\\)");
        final Matcher matcher = pattern.matcher(getPolygon());
        while(matcher.find()) {
            String latStr = matcher.group(1);
            String lonStr = matcher.group(2);
            try
            {
                final float lat = Float.parseFloat(latStr);
                final float lon = Float.parseFloat(lonStr);
                vertices.add(new GeoPoint(lat, lon));
            }
            catch (final Exception e)
            {

            }
        }
        return vertices;
    }

    public IGeoPoint getCenterLocation() {
        final List<GeoPoint> vertices = getPolygonVertixes();
        if (vertices.size() < 2)
            return null;

        // The sums use long E6 units so adding many coordinates cannot overflow an int before the
        // division. Example: (40.0,-75.0) and (42.0,-73.0) average to (41.0,-74.0).
        long latSum = 0;
        long lonSum = 0;
        for (final GeoPoint vertex : vertices) {
            latSum += vertex.getLatitudeE6();
            lonSum += vertex.getLongitudeE6();
        }

        final GeoPoint center = new GeoPoint((int) (latSum / vertices.size()), (int) (lonSum / vertices.size()));
        return center;
    }

    public BoundingBoxE6 getBoundingBox(){
        final List<GeoPoint> vertices = getPolygonVertixes();
        // A single vertex is enough here and yields a zero-size box at that point.
        if (vertices.size() < 1)
            return null;

        final GeoPoint firstVertex = vertices.get(0);
        int north = firstVertex.getLatitudeE6();
        int south = firstVertex.getLatitudeE6();
        int east = firstVertex.getLongitudeE6();
        int west = firstVertex.getLongitudeE6();

        // Starting from the first vertex means each extreme is a real coordinate. North and south
        // track latitude, and east and west track longitude.
        for (int idx = 1; idx < vertices.size(); idx++) {
            final GeoPoint vertex = vertices.get(idx);
            north = Math.max(north, vertex.getLatitudeE6());
            south = Math.min(south, vertex.getLatitudeE6());
            east = Math.max(east, vertex.getLongitudeE6());
            west = Math.min(west, vertex.getLongitudeE6());
        }

        return new BoundingBoxE6(north, east, south, west);
    }
    //endregion
}
