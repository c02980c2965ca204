/*
 * Parcelable creator shared by three saved-state types, which rebuilds each one from a parcel.
 * Both createFromParcel overloads branch the same way: kind 0 reads a nested parcelable that must
 * be absent and yields the shared EmptySavedState.EMPTY, kind 1 builds a WidgetSavedState, and any
 * other value builds a SavedViewState. newArray branches on the same values, so the array element
 * type always matches the object created for that kind.
 */
package app.state;

import android.os.Parcel;
import android.os.Parcelable;

import viewstate.SavedViewState;

import widget.WidgetSavedState;

// kind selects which saved state type is read from the parcel
public final class ParcelableCreator implements Parcelable.ClassLoaderCreator
{
    public final int kind;

    public ParcelableCreator(final int kind)
    {
        this.kind = kind;
    }

    @Override
    public final Object createFromParcel(final Parcel parcel)
    {
        switch (this.kind)
        {
            case 0 -> {
                // This overload has no class loader to pass, so the nested read and both
                // constructors below receive null.
                final Parcelable parcelable = parcel.readParcelable((ClassLoader) null);
                if (parcelable == null)
                {
                    return EmptySavedState.EMPTY;
                }
                // An empty state carries no super state, so a non-null value here is rejected with
                // an exception instead of being silently discarded.
                throw new IllegalStateException("superState must be null");
            }

            case 1 -> {
                return new WidgetSavedState(parcel, null);
            }

            default -> {
                return new SavedViewState(parcel, null);
            }
        }
    }

    @Override
    public final Object createFromParcel(final Parcel parcel, final ClassLoader classLoader)
    {
        switch (this.kind)
        {
            case 0 -> {
                // Same rule as the loader-less overload, but the nested read and the constructors
                // use the class loader supplied by the caller.
                final Parcelable parcelable = parcel.readParcelable(classLoader);
                if (parcelable == null)
                {
                    return EmptySavedState.EMPTY;
                }
                throw new IllegalStateException("superState must be null");
            }

            case 1 -> {
                return new WidgetSavedState(parcel, classLoader);
            }

            default -> {
                return new SavedViewState(parcel, classLoader);
            }
        }
    }

    @Override
    public final Object[] newArray(final int n)
    {
        switch (this.kind)
        {
            case 0 -> {
                // The value n is used as given, so a negative n throws NegativeArraySizeException.
                return new EmptySavedState[n];
            }

            case 1 -> {
                return new WidgetSavedState[n];
            }

            default -> {
                return new SavedViewState[n];
            }
        }
    }
}
