/*
 * Wraps the Permission enum so it can travel in a Bundle as a Parcelable. Writing and reading both
 * go through an IdentityCollection. The first time a value appears, a new integer identity is
 * written followed by the constant's name. On reading, the identity maps back to the value, so
 * repeated references resolve to the same instance. CREATOR rebuilds the wrapper from a parcel,
 * and getParcel returns the enum value.
 */
package com.mivelor.cam.dialog;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class NeedPermissionDialog$Permission$$Parcelable implements Parcelable, ParcelWrapper<NeedPermissionDialog.Permission> {
   private NeedPermissionDialog.Permission permission$$0;
   public static final Creator<NeedPermissionDialog$Permission$$Parcelable> CREATOR = new Creator<NeedPermissionDialog$Permission$$Parcelable>() {
      public NeedPermissionDialog$Permission$$Parcelable createFromParcel(Parcel parcel) {
         return new NeedPermissionDialog$Permission$$Parcelable(NeedPermissionDialog$Permission$$Parcelable.read(parcel, new IdentityCollection()));
      }

      public NeedPermissionDialog$Permission$$Parcelable[] newArray(int size) {
         return new NeedPermissionDialog$Permission$$Parcelable[size];
      }
   };

   public NeedPermissionDialog$Permission$$Parcelable(NeedPermissionDialog.Permission permission$$2) {
      this.permission$$0 = permission$$2;
   }

   public int describeContents() {
      return 0;
   }

   public void writeToParcel(Parcel parcel, int flags) {
      write(this.permission$$0, parcel, flags, new IdentityCollection());
   }

   public static void write(NeedPermissionDialog.Permission permission$$1, Parcel parcel, int flags, IdentityCollection identityCollection) {
      // -1 means this value has not been seen in this collection yet; a value already seen writes
      // only its identity.
      int identity = identityCollection.getKey(permission$$1);
      if (identity != -1) {
         parcel.writeInt(identity);
      } else {
         identity = identityCollection.put(permission$$1);
         parcel.writeInt(identity);
         // The constant's name is written, not its ordinal, so reading depends on names matching;
         // a null value is written as a null string.
         parcel.writeString((permission$$1 == null)?null:permission$$1.name());
      }
   }

   public NeedPermissionDialog.Permission getParcel() {
      return this.permission$$0;
   }

   public static NeedPermissionDialog.Permission read(Parcel parcel, IdentityCollection identityCollection) {
      int identity1 = parcel.readInt();
      NeedPermissionDialog.Permission permission;
      // A known identity is resolved from the collection without reading a string, matching the
      // write side, which wrote no name for repeats.
      if(identityCollection.containsKey(identity1)) {
         // A reserved identity means the entry is still being built while something refers back to
         // it.
         if(identityCollection.isReserved(identity1)) {
            throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
         } else {
            permission = (NeedPermissionDialog.Permission)identityCollection.get(identity1);
         }
      } else {
         String string = parcel.readString();
         if (string == null) {
            permission = null;
         } else {
            // Enum.valueOf throws IllegalArgumentException when the name matches no constant.
            permission = Enum.valueOf(NeedPermissionDialog.Permission.class, string);
         }
         // Stored even when null, so later references to the same identity resolve without reading
         // again.
         identityCollection.put(identity1, permission);
      }
      return permission;
   }
}
