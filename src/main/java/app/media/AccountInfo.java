/*
 * Holds an account name, an account type and an int version, and writes them into a Parcel as one
 * framed object with fields tagged 2, 3 and 4. CREATOR is the Parcelable.Creator for this type.
 */
package app.media;

import android.os.Parcel;
import android.os.Parcelable;

import app.parcelbase.ParcelableBase;
import app.parcels.ParcelWriter;

public final class AccountInfo extends ParcelableBase {

    public String accountName;
    public String accountType;
    public int version;

    public AccountInfo() {
        super(0);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {

        int start = ParcelWriter.beginObject(parcel, 20293);
        ParcelWriter.writeString(parcel, 2, this.accountName);
        ParcelWriter.writeString(parcel, 3, this.accountType);
        // The int has no helper call, so a header with tag 4 and size 4 (the byte width of the
        // int) goes out first, then the raw value.
        ParcelWriter.writeHeader(parcel, 4, 4);
        parcel.writeInt(this.version);
        ParcelWriter.endObject(parcel, start);
    }

    public static final Parcelable.Creator<AccountInfo> CREATOR = new ParcelCreator(6);
}
