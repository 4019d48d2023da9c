/*
 * Holds one jockey's bid on a ride, as filled from the bids JSON in BidActivity: offered cost and
 * time, the ride and jockey ids, and the jockey's name, image, phone and rating.
 */
package net.elnorel.jockey.model;

public class Bid {

    /**
     * cost and time are parsed from jockey_cost and jockey_time, and are sent back unchanged as
     * the cost and time params when a bid is accepted.
     */
    private int cost, time;
    private long rideId, jockeyId;
    private String name, image, phone;
    private float rate;

    public long getRideId() {
        return rideId;
    }

    public void setRate(float rate) {
        this.rate = rate;
    }

    public void setCost(int cost) {
        this.cost = cost;
    }

    public void setRideId(long rideId) {
        this.rideId = rideId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getJockeyId() {
        return jockeyId;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public void setJockeyId(long jockeyId) {
        this.jockeyId = jockeyId;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getName() {
        return name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getCost() {
        return cost;
    }

    public int getTime() {
        return time;
    }

    public float getRate() {
        return rate;
    }

    public String getImage() {
        return image;
    }

    public String getPhone() {
        return phone;
    }

}
