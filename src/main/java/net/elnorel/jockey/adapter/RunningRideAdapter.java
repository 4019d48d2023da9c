/*
 * Binds Ride items to item_running_ride rows showing label, pickup name and a minutes value, and
 * reports row taps to a RunningRideListener. The listener is called directly on tap, so
 * setListener must be called before the list can be tapped.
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

public class RunningRideAdapter extends RecyclerView.Adapter<RunningRideAdapter.RunningRideViewHolder>
{
    private Context context;
    private RunningRideListener listener;
    private List<Ride> rides;
    private LayoutInflater inflater;

    public RunningRideAdapter(Context context, List<Ride> rides)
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

    public RunningRideViewHolder createRunningRideViewHolder(ViewGroup viewGroup, int viewType)
    {
        View view = inflater.inflate(R.layout.item_running_ride, viewGroup, false);
        return new RunningRideViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RunningRideViewHolder runningRideViewHolder, int i)
    {
        bindRunningRide(runningRideViewHolder, i);
    }

    public void setListener(RunningRideListener listener)
    {
        this.listener = listener;
    }

    public void bindRunningRide(final RunningRideViewHolder holder, int position)
    {
        Ride ride = rides.get(position);
        holder.pickup.setText(ride.getLabel());
        holder.name.setText(ride.getPickupName());
        // The status value is shown as minutes, e.g. 5 gives "5 min"; the suffix is fixed English
        // text, not a resource.
        holder.time.setText(ride.getStatus() + " min");
        // The whole row is the click target, and each bind sets a new listener that replaces the
        // one from the holder's previous row.
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The position is read at tap time, so it follows moved rows; it is NO_POSITION
                // (-1) while the row is being removed.
                listener.onItemClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public RunningRideViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
    {
        return createRunningRideViewHolder(viewGroup, i);
    }

    static class RunningRideViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * Holds the same view that was passed to the constructor, which the base class also keeps.
         */
        private View itemView;
        private TextView pickup;
        private TextView name;
        private TextView time;

        public RunningRideViewHolder(View itemView)
        {
            super(itemView);
            this.itemView = itemView;
            pickup = (TextView) itemView.findViewById(R.id.tvPickup);
            name = (TextView) itemView.findViewById(R.id.tvName);
            time = (TextView) itemView.findViewById(R.id.tvTime);
        }
    }

    /**
     * Receives row taps with the adapter position.
     */
    public interface RunningRideListener
    {
        void onItemClick(int position);
    }
}
