/*
 * Parcelable wrapper around one required PendingIntent that is compared and hashed by that intent
 * and written as field 1 of a parcel object.
 */
package auth.data;

import writer.ParcelWriter;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import base.BaseParcelable;
import checks.Checks;
import creator.ParcelCreator;

import java.util.Arrays;

public final class PendingIntentParcel extends BaseParcelable {
    public static final Parcelable.Creator<PendingIntentParcel> CREATOR = new ParcelCreator(25);
    public final PendingIntent pendingIntent;

    public PendingIntentParcel(PendingIntent pendingIntent) {
        super(0);
        // checkNotNull runs before the field is set, and this is the only check made on
        // construction.
        Checks.checkNotNull(pendingIntent);
        this.pendingIntent = pendingIntent;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof PendingIntentParcel)) {
            return false;
        }
        // Two wrappers are equal when Checks.equal holds for their intents.
        return Checks.equal(this.pendingIntent, ((PendingIntentParcel) obj).pendingIntent);
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(new Object[]{this.pendingIntent});
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int header = ParcelWriter.beginObject(parcel, 20293);
        // The caller's flags are passed through to the nested PendingIntent write.
        ParcelWriter.writeParcelable(parcel, 1, this.pendingIntent, flags);
        ParcelWriter.finishObject(parcel, header);
    }
}
