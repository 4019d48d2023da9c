/*
 * Describes a named place with an address, an id and an active flag. It can be passed between
 * Android components as a Parcelable.
 */
package net.elnorel.jockey.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Place implements Parcelable {

    private int kind;
    private long id;
    private String name, address;
    private boolean active;

    public Place() {

    }

    /**
     * Reads fields in the same order writeToParcel writes them: id, name, address, then active as
     * an int where 1 means true. Changing one side without the other corrupts every later field.
     */
    public Place(Parcel parcel) {
        setId(parcel.readLong());
        setName(parcel.readString());
        setAddress(parcel.readString());
        setActive(parcel.readInt() == 1);
    }

    public long getId() {
        return id;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getName() {
        return name;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the name, so any text shown for a Place is its name.
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * Lets Android rebuild Place objects, and arrays of them, from a Parcel.
     */
    public static final Creator<Place> CREATOR = new Creator<Place>() {
        @Override
        public Place createFromParcel(Parcel parcel) {
            return new Place(parcel);
        }

        @Override
        public Place[] newArray(int i) {
            return new Place[i];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(id);
        parcel.writeString(name);
        parcel.writeString(address);
        parcel.writeInt(active ? 1 : 0);
    }
}
