/*
 * Parcelable credential record keyed by a required account id, with optional display name, given
 * name and email, a consent flag, an int code and a list of scopes. equals and hashCode compare
 * the account id, display name, email, consent, code and scopes, but not givenName. All seven
 * fields are written to the parcel as fields 1 to 7.
 */
package auth.data;

import writer.ParcelWriter;

import android.os.Parcel;
import android.os.Parcelable;

import base.BaseParcelable;
import checks.Checks;
import creator.ParcelCreator;

import java.util.ArrayList;
import java.util.Arrays;

public final class ParcelableCredential extends BaseParcelable {
    public static final Parcelable.Creator<ParcelableCredential> CREATOR = new ParcelCreator(19);
    public final String accountId;
    public final int code;
    public final boolean consentGiven;
    public final String displayName;
    public final String email;
    public final String givenName;
    public final ArrayList scopes;

    public ParcelableCredential(String accountId, String displayName, String givenName, String email, boolean consentGiven, int code, ArrayList scopes) {
        super(0);
        // Only accountId is checked; every other argument is stored as given.
        Checks.checkNotNull(accountId);
        this.accountId = accountId;
        this.displayName = displayName;
        this.givenName = givenName;
        this.email = email;
        this.consentGiven = consentGiven;
        this.code = code;
        // The list reference is assigned directly, so later changes to the caller's list show up
        // in this object's equals and hash.
        this.scopes = scopes;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof ParcelableCredential) {
            ParcelableCredential parcelableCredential = (ParcelableCredential) obj;
            String otherAccountId = parcelableCredential.accountId;
            // Consent is compared as boxed Booleans through Checks.equal, and givenName is left
            // out. For example, two credentials differing only in givenName are equal.
            if (Checks.equal(this.accountId, otherAccountId) && Checks.equal(this.email, parcelableCredential.email) && Checks.equal(this.displayName, parcelableCredential.displayName) && Checks.equal(Boolean.valueOf(this.consentGiven), Boolean.valueOf(parcelableCredential.consentGiven)) && this.code == parcelableCredential.code && Checks.equal(this.scopes, parcelableCredential.scopes)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // The hash covers the same six fields as equals, so givenName does not affect it either.
        return Arrays.hashCode(new Object[]{this.accountId, this.displayName, this.email, Boolean.valueOf(this.consentGiven), Integer.valueOf(this.code), this.scopes});
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int header = ParcelWriter.beginObject(parcel, 20293);
        ParcelWriter.writeString(parcel, 1, this.accountId);
        ParcelWriter.writeString(parcel, 2, this.displayName);
        ParcelWriter.writeString(parcel, 3, this.givenName);
        ParcelWriter.writeString(parcel, 4, this.email);
        ParcelWriter.writeHeader(parcel, 5, 4);
        // The boolean goes out as an int, 1 for true and 0 for false, after its own field header.
        parcel.writeInt(this.consentGiven ? 1 : 0);
        ParcelWriter.writeHeader(parcel, 6, 4);
        parcel.writeInt(this.code);
        // scopes is written last as field 7 through writeList.
        ParcelWriter.writeList(parcel, 7, this.scopes);
        ParcelWriter.finishObject(parcel, header);
    }
}
