/*
 * Rebuilds objects from a Parcel for one of ten types, chosen by the integer given at
 * construction. Values 0 to 8 each map to a fixed type, and any other value falls to SavedSession.
 * createFromParcel and newArray branch on the same numbers, so one creator both reads instances of
 * a type and allocates arrays of it. Most branches pass the parcel to the type's own constructor.
 * Types 1 and 6 read their fields here, so the read order must match the order the writing side
 * used.
 */
package app.activityresult

import android.os.Parcel
import android.os.Parcelable
import app.util.ParcelUtils
import java.util.ArrayList

// Parcel creator shared by several types of this package, selected by [type].
public class ParcelCreator(
    public val type: Int
) : Parcelable.Creator<Any> {

    override fun createFromParcel(parcel: Parcel): Any {
        return when (this.type) {
            0 -> WebRequestHandler(parcel)
            1 -> TimedEntry().apply {
                primaryText = parcel.readString()
                secondaryText = parcel.readString()
                detailText = parcel.readString()
                // The three strings come first and the two longs after them, with start before
                // duration.
                startMillis = parcel.readLong()
                durationMillis = parcel.readLong()
            }
            2 -> StoredHandler(parcel)
            3 -> RestoredHandler(parcel)
            4 -> SavedHandler(parcel)
            5 -> SavedState(parcel)
            6 -> RequestClient().apply {
                // currentIndex holds -1 while the handler array is rebuilt and is then replaced by
                // the stored index.
                currentIndex = -1
                val readParcelables = parcel.readParcelableArray(CaptureOpener::class.java.classLoader)
                // A null array reads as empty. Entries that are not CaptureOpener are dropped, and
                // each kept entry gets this client set on it, so handlers can end up shorter than
                // the written array.
                val readAttributes = (readParcelables ?: arrayOf()).let { parcelables ->
                    val attributes = ArrayList<CaptureOpener>()
                    for (parcelable in parcelables) {
                        val attribute = parcelable as? CaptureOpener
                        attribute?.client = this
                        if (attribute != null) attributes.add(attribute)
                    }
                    attributes.toTypedArray()
                }
                handlers = readAttributes
                currentIndex = parcel.readInt()
                pendingRequest = parcel.readParcelable<AuthRequest>(AuthRequest::class.java.classLoader)
                // The two string maps are read in order, extras first and newExtras second, and a
                // null map leaves its field null.
                extras = ParcelUtils.readStringMap(parcel)?.k()
                newExtras = ParcelUtils.readStringMap(parcel)?.k()
            }
            7 -> AuthRequest(parcel)
            8 -> SavedResult(parcel)
            else -> SavedSession(parcel)
        }
    }

    /**
     * Each branch allocates an array with its own element type and then casts it to Array<Any?>;
     * the cast holds because JVM object arrays are covariant.
     */
    override fun newArray(size: Int): Array<Any?> {
        return when (this.type) {
            0 -> arrayOfNulls<WebRequestHandler>(size)
            1 -> arrayOfNulls<TimedEntry>(size)
            2 -> arrayOfNulls<StoredHandler>(size)
            3 -> arrayOfNulls<RestoredHandler>(size)
            4 -> arrayOfNulls<SavedHandler>(size)
            5 -> arrayOfNulls<SavedState>(size)
            6 -> arrayOfNulls<RequestClient>(size)
            7 -> arrayOfNulls<AuthRequest>(size)
            8 -> arrayOfNulls<SavedResult>(size)
            else -> arrayOfNulls<SavedSession>(size)
        } as Array<Any?>
    }
}
