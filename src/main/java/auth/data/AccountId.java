/*
 * Immutable parcelable pairing a trimmed, non-empty account identifier with a non-empty secret.
 * Equality and hash use both fields, and writeToParcel writes them as fields 1 and 2 between
 * beginObject and finishObject.
 */
package auth.data;

import writer.ParcelWriter;

import android.os.Parcel;
import android.os.Parcelable;

import base.BaseParcelable;
import checks.Checks;
import creator.ParcelCreator;

import java.util.Arrays;

public final class AccountId extends BaseParcelable {
    public static final Parcelable.Creator<AccountId> CREATOR = new ParcelCreator(27);
    public final String accountId;
    public final String secret;

    public AccountId(String accountId, String secret) {
        super(0);
        Checks.checkNotNullWithMessage(accountId, "Account identifier cannot be null");
        // Trimming happens before the emptiness check, so "  " is rejected and " a " is stored as
        // "a".
        String trim = accountId.trim();
        Checks.checkNotEmptyWithMessage(trim, "Account identifier cannot be empty");
        this.accountId = trim;
        // The secret is checked for emptiness but not trimmed, so surrounding spaces are kept and
        // count in equals.
        Checks.checkNotEmpty(secret);
        this.secret = secret;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof AccountId)) {
            return false;
        }
        AccountId other = (AccountId) obj;
        String otherAccountId = other.accountId;
        return Checks.equal(this.accountId, otherAccountId) && Checks.equal(this.secret, other.secret);
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(new Object[]{this.accountId, this.secret});
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // The value returned by beginObject must be passed to finishObject after the last field is
        // written.
        int header = ParcelWriter.beginObject(parcel, 20293);
        ParcelWriter.writeString(parcel, 1, this.accountId);
        ParcelWriter.writeString(parcel, 2, this.secret);
        ParcelWriter.finishObject(parcel, header);
    }
}
