/*
 * A parcelable pairing a version number with an array of names. writeToParcel writes the version
 * as field 1, a 4-byte int, and the array as field 2, between beginHeader and finishHeader. The
 * constructor takes names before version.
 */
package app.media;

import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.ParcelWriter;
import app.safeparcel.BaseParcelable;

public final class StringArrayParcel extends BaseParcelable {
  public static final Parcelable.Creator<StringArrayParcel> CREATOR = new ParcelCreator(13);
  public final int version;
  public final String[] names;

  public StringArrayParcel(String[] names, int version) {
    super(0);
    this.version = version;
    this.names = names;
  }

  @Override
  public final void writeToParcel(Parcel dest, int flags) {
    int size = ParcelWriter.beginHeader(dest, 20293);
    ParcelWriter.writeFieldHeader(dest, 1, 4);
    dest.writeInt(version);
    ParcelWriter.writeStringArray(dest, 2, names);
    ParcelWriter.finishHeader(dest, size);
  }
}
