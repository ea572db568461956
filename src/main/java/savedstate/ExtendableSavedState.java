/*
 * Saved view state that carries a map of named Bundles in addition to the parent state held by
 * AbsSavedState. writeToParcel writes the parent state, then a count, the keys and the bundles in
 * that order. The private parcel constructor reads them back in the same order, so the two must
 * change together. The ClassLoaderCreator passes its loader through to AbsSavedState, while the
 * loader-less variant passes null.
 */
package savedstate;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.SimpleArrayMap;
import androidx.customview.view.AbsSavedState;

public class ExtendableSavedState
  extends AbsSavedState
{

  public static final Parcelable.Creator<ExtendableSavedState> CREATOR = new Parcelable.ClassLoaderCreator<ExtendableSavedState>()
  {
    @Override
    public ExtendableSavedState createFromParcel(Parcel parcel)
    {
      return new ExtendableSavedState(parcel, null);
    }
    
    @Override
    public ExtendableSavedState createFromParcel(Parcel parcel, ClassLoader loader)
    {
      return new ExtendableSavedState(parcel, loader);
    }
    
    @Override
    public ExtendableSavedState[] newArray(int size)
    {
      return new ExtendableSavedState[size];
    }
  };
  /**
   * Entries are written and read back in index order; two entries, for example, give count 2, then
   * two keys and two bundles paired by position.
   */
  public final SimpleArrayMap<String, Bundle> states;
  
  private ExtendableSavedState(Parcel parcel, ClassLoader loader)
  {
    super(parcel, loader);
    // The count is read first so both arrays can be sized before the keys and bundles are read
    // into them.
    int count = parcel.readInt();
    String[] keys = new String[count];
    parcel.readStringArray(keys);
    Bundle[] bundles = new Bundle[count];
    parcel.readTypedArray(bundles, Bundle.CREATOR);
    this.states = new SimpleArrayMap<>(count);
    int i = 0;
    while (i < count)
    {
      this.states.put(keys[i], bundles[i]);
      i += 1;
    }
  }
  
  public ExtendableSavedState(Parcelable superState)
  {
    super(superState);
    this.states = new SimpleArrayMap<>();
  }
  
  @Override
  public String toString()
  {
    return "ExtendableSavedState{" + Integer.toHexString(System.identityHashCode(this)) + " states=" + this.states + "}";
  }
  
  @Override
  public void writeToParcel(Parcel parcel, int flags)
  {
    super.writeToParcel(parcel, flags);
    int size = this.states.size();
    parcel.writeInt(size);
    String[] keys = new String[size];
    Bundle[] bundles = new Bundle[size];
    int i = 0;
    while (i < size)
    {
      keys[i] = ((String) this.states.keyAt(i));
      bundles[i] = ((Bundle) this.states.valueAt(i));
      i += 1;
    }
    parcel.writeStringArray(keys);
    // Flags 0 are used for every bundle, whatever flags the caller passed in.
    parcel.writeTypedArray(bundles, 0);
  }
}
