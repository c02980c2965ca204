/*
 * An immutable parcelable holding a version, a size, a position, a bitrate, an enabled flag and a
 * label. writeToParcel writes them as numbered fields between beginHeader and finishHeader.
 * finishHeader needs the value that beginHeader returned.
 */
package app.media;

import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.ParcelWriter;
import app.safeparcel.BaseParcelable;

public final class RenderSettings extends BaseParcelable {
  public static final Parcelable.Creator<RenderSettings> CREATOR = new ParcelCreator(16);
  public final String label;
  public final int bitrate;
  public final int left;
  public final int top;
  public final int width;
  public final int height;
  public final boolean enabled;
  public final int version;

  /**
   * The argument order differs from the field declarations, and callers must follow this order:
   * version, width, height, left, top, bitrate, enabled, label.
   */
  public RenderSettings(int version, int width, int height, int left, int top, int bitrate, boolean enabled, String label) {
    super(0);
    this.version = version;
    this.width = width;
    this.height = height;
    this.left = left;
    this.top = top;
    this.bitrate = bitrate;
    this.enabled = enabled;
    this.label = label;
  }

  @Override
  public final void writeToParcel(Parcel dest, int flags) {
    int size = ParcelWriter.beginHeader(dest, 20293);
    // Each int is preceded by a field header giving its number and a 4-byte length. Fields are
    // numbered 1 to 8 in the order written.
    ParcelWriter.writeFieldHeader(dest, 1, 4);
    dest.writeInt(version);
    ParcelWriter.writeFieldHeader(dest, 2, 4);
    dest.writeInt(width);
    ParcelWriter.writeFieldHeader(dest, 3, 4);
    dest.writeInt(height);
    ParcelWriter.writeFieldHeader(dest, 4, 4);
    dest.writeInt(left);
    ParcelWriter.writeFieldHeader(dest, 5, 4);
    dest.writeInt(top);
    ParcelWriter.writeFieldHeader(dest, 6, 4);
    dest.writeInt(bitrate);
    ParcelWriter.writeFieldHeader(dest, 7, 4);
    // The boolean is written as the int 1 or 0 under the same 4-byte header.
    dest.writeInt(enabled ? 1 : 0);
    ParcelWriter.writeString(dest, 8, label);
    ParcelWriter.finishHeader(dest, size);
  }
}
