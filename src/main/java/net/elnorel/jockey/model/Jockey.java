/*
 * Plain holder for a jockey's name, image, phone, id, rating, offered cost and time. toString
 * returns the name, so any place that shows the object as text displays the jockey's name.
 */
package net.elnorel.jockey.model;

public class Jockey {

    private String name, image, phone;
    private long id;
    private float rating;
    private int cost, time;

    public long getId() {
        return id;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public void setCost(int cost) {
        this.cost = cost;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getImage() {
        return image;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhone() {
        return phone;
    }

    public float getRating() {
        return rating;
    }

    public int getCost() {
        return cost;
    }

    public int getTime() {
        return time;
    }

    /**
     * Returns the name, which is null until setName is called.
     */
    @Override
    public String toString() {
        return name;
    }

}
