/*
 * Binds Ride items to item_ride rows for a list of rides. For each ride it fills in the note,
 * pickup name and label, a price from the seat value and a drop-off text. It also maps the count
 * value to a completed or canceled status.
 */
package net.elnorel.jockey.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import net.elnorel.jockey.R;
import net.elnorel.jockey.model.Ride;

public class RideAdapter extends RecyclerView.Adapter<RideAdapter.RideViewHolder>
{
    private Context context;
    private List<Ride> rides;
    private LayoutInflater inflater;

    public RideAdapter(Context context, List<Ride> rides)
    {
        this.context = context;
        this.rides = rides;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount()
    {
        return rides.size();
    }

    public RideViewHolder createRideViewHolder(ViewGroup viewGroup, int viewType)
    {
        View view = inflater.inflate(R.layout.item_ride, viewGroup, false);
        return new RideViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RideViewHolder rideViewHolder, int i)
    {
        bindRide(rideViewHolder, i);
    }

    public void bindRide(RideViewHolder holder, int position)
    {
        Ride ride = rides.get(position);
        // The date view shows the ride's note, and the name view shows its pickup name.
        holder.date.setText(ride.getNote());
        holder.name.setText(ride.getPickupName());

        // Only count 2 (completed) and count 3 (canceled) write a status; any other count leaves
        // the view's text as it was.
        if (ride.getCount() == 2)
            holder.status.setText(R.string.completed);
        else if (ride.getCount() == 3)
            holder.status.setText(R.string.canceled);

        holder.pickup.setText(ride.getLabel());
        // The sdg format resource is filled with the seats value as the price.
        holder.price.setText(String.format(context.getString(R.string.sdg), ride.getSeats()));
        // A pickup address of exactly "open" shows the set_open_ride text instead of the subtitle;
        // equals is called on the address, so it must not be null.
        if (ride.getPickupAddress().equals("open"))
        {
            holder.dropOff.setText(R.string.set_open_ride);
        }
        else
        {
            holder.dropOff.setText(ride.getSubtitle());
        }
    }

    @Override
    public RideViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
    {
        return createRideViewHolder(viewGroup, i);
    }

    /**
     * Holds the six text views of one row, found once at creation.
     */
    static class RideViewHolder extends RecyclerView.ViewHolder
    {
        private TextView pickup;
        private TextView dropOff;
        private TextView price;
        private TextView name;
        private TextView date;
        private TextView status;

        public RideViewHolder(View itemView)
        {
            super(itemView);
            pickup = (TextView) itemView.findViewById(R.id.tvPickup);
            dropOff = (TextView) itemView.findViewById(R.id.tvDropOff);
            price = (TextView) itemView.findViewById(R.id.tvPrice);
            name = (TextView) itemView.findViewById(R.id.tvName);
            date = (TextView) itemView.findViewById(R.id.tvDate);
            status = (TextView) itemView.findViewById(R.id.tvStatus);
        }
    }
}
