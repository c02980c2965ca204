/*
 * Parcelable request that bundles a required AccountId with an optional token and an int of flags.
 * Equality compares all three, and writeToParcel writes them as fields 1 to 3 in that order.
 */
package auth.data;

import writer.ParcelWriter;

import android.os.Parcel;
import android.os.Parcelable;

import base.BaseParcelable;
import checks.Checks;
import creator.ParcelCreator;

import java.util.Arrays;

public final class AccountRequest extends BaseParcelable {
    public static final Parcelable.Creator<AccountRequest> CREATOR = new ParcelCreator(24);
    public final AccountId account;
    public final int flags;
    public final String token;

    public AccountRequest(AccountId accountId, String token, int flags) {
        super(0);
        // Only the account is checked. The token is stored as given and may be null, since equals
        // compares it through Checks.equal.
        Checks.checkNotNull(accountId);
        this.account = accountId;
        this.token = token;
        this.flags = flags;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof AccountRequest)) {
            return false;
        }
        AccountRequest accountRequest = (AccountRequest) obj;
        AccountId accountId = accountRequest.account;
        return Checks.equal(this.account, accountId) && Checks.equal(this.token, accountRequest.token) && this.flags == accountRequest.flags;
    }

    @Override
    public final int hashCode() {
        // The hash leaves out flags. Requests that differ only in flags hash alike, which still
        // agrees with equals.
        return Arrays.hashCode(new Object[]{this.account, this.token});
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int header = ParcelWriter.beginObject(parcel, 20293);
        // The nested AccountId is written with the caller's flags passed through.
        ParcelWriter.writeParcelable(parcel, 1, this.account, flags);
        ParcelWriter.writeString(parcel, 2, this.token);
        // The int field needs its header written explicitly before the raw writeInt that follows.
        ParcelWriter.writeHeader(parcel, 3, 4);
        parcel.writeInt(this.flags);
        ParcelWriter.finishObject(parcel, header);
    }
}
