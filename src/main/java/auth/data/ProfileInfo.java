/*
 * Parcelable profile record holding a required account id plus optional names, photo URI, locale,
 * scope, ID token and an ExtraInfo. All nine fields take part in equals and hashCode.
 * writeToParcel writes them in constructor order as fields 1 to 9, with the URI and ExtraInfo as
 * nested parcelables.
 */
package auth.data;

import writer.ParcelWriter;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import base.BaseParcelable;
import checks.Checks;
import creator.ParcelCreator;

import java.util.Arrays;

import extra.ExtraInfo;

public final class ProfileInfo extends BaseParcelable {
    public static final Parcelable.Creator<ProfileInfo> CREATOR = new ParcelCreator(26);
    public final ExtraInfo audience;
    public final String accountId;
    public final String displayName;
    public final String familyName;
    public final String givenName;
    public final String idToken;
    public final String locale;
    public final Uri photoUri;
    public final String scope;

    public ProfileInfo(String accountId, String displayName, String givenName, String familyName, Uri photoUri, String locale, String scope, String idToken, ExtraInfo audience) {
        super(0);
        // Only accountId is checked; every other argument is stored as given.
        Checks.checkNotNull(accountId);
        this.accountId = accountId;
        this.displayName = displayName;
        this.givenName = givenName;
        this.familyName = familyName;
        this.photoUri = photoUri;
        this.locale = locale;
        this.scope = scope;
        this.idToken = idToken;
        this.audience = audience;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof ProfileInfo)) {
            return false;
        }
        ProfileInfo profileInfo = (ProfileInfo) obj;
        String otherAccountId = profileInfo.accountId;
        // Each field is compared with Checks.equal. For example, two profiles differing only in
        // locale are unequal.
        return Checks.equal(this.accountId, otherAccountId) && Checks.equal(this.displayName, profileInfo.displayName) && Checks.equal(this.givenName, profileInfo.givenName) && Checks.equal(this.familyName, profileInfo.familyName) && Checks.equal(this.photoUri, profileInfo.photoUri) && Checks.equal(this.locale, profileInfo.locale) && Checks.equal(this.scope, profileInfo.scope) && Checks.equal(this.idToken, profileInfo.idToken) && Checks.equal(this.audience, profileInfo.audience);
    }

    @Override
    public final int hashCode() {
        // The hash covers the same nine fields as equals, in the same order.
        return Arrays.hashCode(new Object[]{this.accountId, this.displayName, this.givenName, this.familyName, this.photoUri, this.locale, this.scope, this.idToken, this.audience});
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int header = ParcelWriter.beginObject(parcel, 20293);
        ParcelWriter.writeString(parcel, 1, this.accountId);
        ParcelWriter.writeString(parcel, 2, this.displayName);
        ParcelWriter.writeString(parcel, 3, this.givenName);
        ParcelWriter.writeString(parcel, 4, this.familyName);
        // The Uri is written as a nested parcelable with the caller's flags, unlike the plain
        // string fields around it.
        ParcelWriter.writeParcelable(parcel, 5, this.photoUri, flags);
        ParcelWriter.writeString(parcel, 6, this.locale);
        ParcelWriter.writeString(parcel, 7, this.scope);
        ParcelWriter.writeString(parcel, 8, this.idToken);
        // ExtraInfo is written last as field 9, again with the caller's flags.
        ParcelWriter.writeParcelable(parcel, 9, this.audience, flags);
        ParcelWriter.finishObject(parcel, header);
    }
}
