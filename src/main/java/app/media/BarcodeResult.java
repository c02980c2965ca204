/*
 * Immutable record of one decoded barcode: its format, raw and display text, raw bytes, corner
 * points, a value type and nine typed payloads such as contact, email, Wi-Fi or calendar data. The
 * constructor only stores what it is given, and writeToParcel writes every field into one framed
 * Parcel object under tags 1 to 15, in declaration order.
 */
package app.media;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import app.parcelbase.ParcelableBase;
import app.parcels.ParcelWriter;

public final class BarcodeResult extends ParcelableBase {
    public static final Parcelable.Creator<BarcodeResult> CREATOR = new ParcelCreator(15);
    public final int format;
    public final String rawValue;
    public final String displayValue;
    public final byte[] rawBytes;
    public final Point[] cornerPoints;
    public final int valueType;
    public final ContactInfo contactInfo;
    public final DriverLicense driverLicense;
    public final Email email;
    public final GeoPoint geoPoint;
    public final Phone phone;
    public final Sms sms;
    public final Url url;
    public final Wifi wifi;
    public final CalendarEvent calendarEvent;

    /**
     * Arrays are stored as passed and not copied, so later changes the caller makes to rawBytes or
     * cornerPoints show through this object.
     */
    public BarcodeResult(int format, String rawValue, String displayValue, byte[] rawBytes, Point[] cornerPoints, int valueType, ContactInfo contactInfo, DriverLicense driverLicense, Email email, GeoPoint geoPoint, Phone phone, Sms sms, Url url, Wifi wifi, CalendarEvent calendarEvent) {
        super(0);
        this.format = format;
        this.rawValue = rawValue;
        this.displayValue = displayValue;
        this.rawBytes = rawBytes;
        this.cornerPoints = cornerPoints;
        this.valueType = valueType;
        this.contactInfo = contactInfo;
        this.driverLicense = driverLicense;
        this.email = email;
        this.geoPoint = geoPoint;
        this.phone = phone;
        this.sms = sms;
        this.url = url;
        this.wifi = wifi;
        this.calendarEvent = calendarEvent;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int start = ParcelWriter.beginObject(parcel, 20293);
        // Ints have no helper call: a header with the tag and a size of 4 bytes is written, then
        // the raw int.
        ParcelWriter.writeHeader(parcel, 1, 4);
        parcel.writeInt(this.format);
        ParcelWriter.writeString(parcel, 2, this.rawValue);
        ParcelWriter.writeString(parcel, 3, this.displayValue);
        ParcelWriter.writeBytes(parcel, 4, this.rawBytes);
        // Point is Parcelable, so the corner points go out as a tagged parcelable array, with
        // flags passed through unchanged.
        ParcelWriter.writeParcelableArray(parcel, 5, this.cornerPoints, flags);
        ParcelWriter.writeHeader(parcel, 6, 4);
        parcel.writeInt(this.valueType);
        // Tags 7 to 15 carry the payloads in field order; this class does no null checks on any of
        // them before writing.
        ParcelWriter.writeParcelable(parcel, 7, this.contactInfo, flags);
        ParcelWriter.writeParcelable(parcel, 8, this.driverLicense, flags);
        ParcelWriter.writeParcelable(parcel, 9, email, flags);
        ParcelWriter.writeParcelable(parcel, 10, geoPoint, flags);
        ParcelWriter.writeParcelable(parcel, 11, phone, flags);
        ParcelWriter.writeParcelable(parcel, 12, sms, flags);
        ParcelWriter.writeParcelable(parcel, 13, url, flags);
        ParcelWriter.writeParcelable(parcel, 14, wifi, flags);
        ParcelWriter.writeParcelable(parcel, 15, calendarEvent, flags);
        ParcelWriter.endObject(parcel, start);
    }
}
