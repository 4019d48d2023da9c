/*
 * Binds Jockey items to item_driver rows showing a rank icon, phone, rides count, rating, photo
 * and name. Creation and binding go through createDriverViewHolder and bindDriver, and the adapter
 * has no click handling.
 */
package net.elnorel.jockey.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import net.elnorel.jockey.R;
import net.elnorel.jockey.model.Jockey;
import net.elnorel.jockey.utils.RideUtils;

public class DriverAdapter extends RecyclerView.Adapter<DriverAdapter.DriverViewHolder>
{
    private Context context;
    private List<Jockey> drivers;
    private LayoutInflater inflater;

    public DriverAdapter(Context context, List<Jockey> drivers)
    {
        this.context = context;
        this.drivers = drivers;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount()
    {
        return drivers.size();
    }

    public DriverViewHolder createDriverViewHolder(ViewGroup viewGroup, int viewType)
    {
        View view = inflater.inflate(R.layout.item_driver, viewGroup, false);
        return new DriverViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DriverViewHolder driverViewHolder, int i)
    {
        bindDriver(driverViewHolder, i);
    }

    public void bindDriver(DriverViewHolder holder, int position)
    {
        Jockey jockey = drivers.get(position);
        // RideUtils.getRankIcon maps the jockey's cost value to a drawable resource id, which is
        // decoded to a bitmap on every bind.
        Bitmap rankIcon = BitmapFactory.decodeResource(context.getResources(), RideUtils.getRankIcon(jockey.getCost()));
        holder.rank.setImageBitmap(rankIcon);
        // The address view is filled with the phone value.
        holder.address.setText(jockey.getPhone());
        // The rides_count_format resource is filled with the jockey's time value.
        holder.ridesCount.setText(String.format(context.getString(R.string.rides_count_format), jockey.getTime()));
        holder.rating.setRating(jockey.getRating());

        // Any exception from starting the photo load is swallowed, so the name below is still set
        // for the row.
        try
        {
            // Unlike in BidAdapter, the image value is used as a full URL with no host prefix;
            // app_logo shows until it loads.
            Picasso.get().load(jockey.getImage()).placeholder(R.drawable.app_logo).into(holder.photo);
        }
        catch (Exception e)
        {
            // Photo loading errors are ignored
        }
        holder.name.setText(jockey.getName());
    }

    @Override
    public DriverViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
    {
        return createDriverViewHolder(viewGroup, i);
    }

    /**
     * Caches the row's child views, found once at creation.
     */
    static class DriverViewHolder extends RecyclerView.ViewHolder
    {
        private CircleImageView photo;
        private TextView name;
        private RatingBar rating;
        private TextView address;
        private TextView ridesCount;
        private ImageView rank;

        public DriverViewHolder(View itemView)
        {
            super(itemView);
            photo = (CircleImageView) itemView.findViewById(R.id.ivPhoto);
            name = (TextView) itemView.findViewById(R.id.tvName);
            rating = (RatingBar) itemView.findViewById(R.id.ratingBar);
            address = (TextView) itemView.findViewById(R.id.tvAddress);
            ridesCount = (TextView) itemView.findViewById(R.id.tvRidesCount);
            // The rank image is looked up under the tvRank id.
            rank = (ImageView) itemView.findViewById(R.id.tvRank);
        }
    }
}
