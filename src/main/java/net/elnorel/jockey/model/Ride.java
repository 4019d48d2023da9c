/*
 * Carries one ride's details and moves them between Android components as a Parcelable. These
 * include the driver, pickup and drop names, addresses and coordinates, fare, timestamp, status,
 * category, seats, count, note, and the paid, scheduled and shared flags. writeToParcel and the
 * Parcel constructor must list the fields in the same order, with booleans stored as ints. Android
 * uses the CREATOR field to call that constructor. The coordinate pairs are exposed as map LatLng
 * values built fresh on each call.
 */
package net.elnorel.jockey.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

public class Ride implements Parcelable {

    private long id;
    /**
     * Any of these text fields may be null; Parcel.writeString and readString carry null through
     * unchanged.
     */
    private String driverName, pickupName, dropAddress, dropName, label, subtitle, pickupAddress, note;
    private boolean paid, scheduled, shared;
    private int status, category, seats, count;
    private double dropLat, dropLng, pickupLat, pickupLng, fare;
    private long timestamp;

    public Ride() {
    }

    /**
     * Must mirror writeToParcel field for field, because a Parcel keeps no names. Reading fare
     * before status, for example, would misread both values and shift every later read.
     */
    public Ride(Parcel parcel) {
        setId(parcel.readLong());
        setDriverName(parcel.readString());
        setStatus(parcel.readInt());
        setFare(parcel.readDouble());
        setTimestamp(parcel.readLong());
        setPickupName(parcel.readString());
        setDropAddress(parcel.readString());
        setDropName(parcel.readString());
        setSeats(parcel.readInt());
        setPickupAddress(parcel.readString());
        setPickupLat(parcel.readDouble());
        setPickupLng(parcel.readDouble());
        setDropLat(parcel.readDouble());
        setDropLng(parcel.readDouble());
        setLabel(parcel.readString());
        setSubtitle(parcel.readString());
        setCategory(parcel.readInt());
        // Booleans come back as ints, and only 1 is read as true, matching the 1/0 that
        // writeToParcel writes.
        setScheduled(parcel.readInt() == 1);
        setShared(parcel.readInt() == 1);
        setCount(parcel.readInt());
        setNote(parcel.readString());
        setPaid(parcel.readInt() == 1);
    }

    public double getFare() {
        return fare;
    }

    public void setFare(double fare) {
        this.fare = fare;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public long getId() {
        return id;
    }

    public void setPickupLat(double pickupLat) {
        this.pickupLat = pickupLat;
    }

    public void setSeats(int seats) {
        this.seats = seats;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setScheduled(boolean scheduled) {
        this.scheduled = scheduled;
    }

    public String getLabel() {
        return label;
    }

    public void setPickupLng(double pickupLng) {
        this.pickupLng = pickupLng;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setPickupAddress(String pickupAddress) {
        this.pickupAddress = pickupAddress;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setDropLat(double dropLat) {
        this.dropLat = dropLat;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public String getPickupAddress() {
        return pickupAddress;
    }

    public void setDropLng(double dropLng) {
        this.dropLng = dropLng;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public int getCategory() {
        return category;
    }

    public void setPickupName(String pickupName) {
        this.pickupName = pickupName;
    }

    public int getSeats() {
        return seats;
    }

    public void setDropName(String dropName) {
        this.dropName = dropName;
    }

    public void setDropAddress(String dropAddress) {
        this.dropAddress = dropAddress;
    }

    public boolean isScheduled() {
        return scheduled;
    }

    public String getDriverName() {
        return driverName;
    }

    public String getNote() {
        return note;
    }

    public boolean isShared() {
        return shared;
    }

    public int getStatus() {
        return status;
    }

    public int getCount() {
        return count;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getPickupName() {
        return pickupName;
    }

    public String getDropName() {
        return dropName;
    }

    /**
     * Builds a new LatLng on every call from the stored pickup latitude and longitude; unset
     * coordinates give 0.0, 0.0.
     */
    public LatLng getPickupLatLng(){
        return new LatLng(pickupLat , pickupLng);
    }

    /**
     * Same as the pickup version, for the drop point.
     */
    public LatLng getDropLatLng(){
        return new LatLng(dropLat , dropLng );
    }

    /**
     * Required by Parcelable. Android calls createFromParcel to rebuild a Ride and newArray to
     * size arrays of them.
     */
    public static final Creator<Ride> CREATOR = new Creator<Ride>() {
        @Override
        public Ride createFromParcel(Parcel parcel) {
            return new Ride(parcel);
        }

        @Override
        public Ride[] newArray(int i) {
            return new Ride[i];
        }
    };

    /**
     * The write order here defines the parcel layout that the Parcel constructor reads. It runs:
     * id, driver name, status, fare, timestamp, the names, addresses and four coordinates, then
     * label, subtitle, category, the scheduled and shared flags, count, note, and finally paid.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(id);
        parcel.writeString(driverName);
        parcel.writeInt(status);
        parcel.writeDouble(fare);
        parcel.writeLong(timestamp);
        parcel.writeString(pickupName);
        parcel.writeString(dropAddress);
        parcel.writeString(dropName);
        parcel.writeInt(seats);
        parcel.writeString(pickupAddress);
        parcel.writeDouble(pickupLat);
        parcel.writeDouble(pickupLng);
        parcel.writeDouble(dropLat);
        parcel.writeDouble(dropLng);
        parcel.writeString(label);
        parcel.writeString(subtitle);
        parcel.writeInt(category);
        parcel.writeInt(scheduled ? 1 : 0);
        parcel.writeInt(shared ? 1 : 0);
        parcel.writeInt(count);
        parcel.writeString(note);
        parcel.writeInt(paid ? 1 : 0);
    }
}
