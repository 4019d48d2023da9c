/*
 * Binds a list of Bid items to item_bid rows in a RecyclerView, showing name, optional cost, time,
 * rating and photo. onCreateViewHolder and onBindViewHolder delegate to createBidViewHolder and
 * bindBid. A tap on a row's accept button is passed to the BidListener as the row's current
 * adapter position, so setListener must be called before rows can be accepted.
 */
package net.elnorel.jockey.adapter;

import android.content.Context;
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
import net.elnorel.jockey.model.Bid;

public class BidAdapter extends RecyclerView.Adapter<BidAdapter.BidViewHolder>
{
    private Context context;
    /**
     * Backing list read by position; the adapter holds it as given.
     */
    private List<Bid> bids;
    private BidListener listener;
    private LayoutInflater inflater;

    public BidAdapter(Context context, List<Bid> bids)
    {
        this.context = context;
        this.bids = bids;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount()
    {
        return bids.size();
    }

    public BidViewHolder createBidViewHolder(ViewGroup viewGroup, int viewType)
    {
        // Inflated without attaching, since the RecyclerView adds the row itself.
        View view = inflater.inflate(R.layout.item_bid, viewGroup, false);
        return new BidViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BidViewHolder bidViewHolder, int i)
    {
        bindBid(bidViewHolder, i);
    }

    public void setListener(BidListener listener)
    {
        this.listener = listener;
    }

    public void bindBid(final BidViewHolder holder, int position)
    {
        Bid bid = bids.get(position);
        holder.name.setText(bid.getName());

        // Visibility is set in both branches because holders are reused, so a row with no cost
        // must hide a view that an earlier bid made visible.
        if (bid.getCost() > 0)
        {
            holder.cost.setVisibility(View.VISIBLE);
            // The sdg string resource is used as a format pattern filled with the cost.
            holder.cost.setText(String.format(context.getString(R.string.sdg), bid.getCost()));
        }
        else
            holder.cost.setVisibility(View.GONE);

        holder.time.setText(String.format(context.getString(R.string.time_format), bid.getTime()));
        holder.rating.setRating(bid.getRate());
        holder.acceptButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The position is read at tap time rather than captured at bind time, so it
                // follows the row if items shift; RecyclerView gives NO_POSITION (-1) while the
                // row is being removed.
                listener.onAccept(holder.getAdapterPosition());
            }
        });

        Picasso.get().load("http://app-backend.example" + bid.getImage()).placeholder(R.drawable.app_logo).into(holder.photo);
    }

    @Override
    public BidViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
    {
        return createBidViewHolder(viewGroup, i);
    }

    /**
     * Looks up each row's child views once, so binding does not search the layout again.
     */
    static class BidViewHolder extends RecyclerView.ViewHolder
    {
        private CircleImageView photo;
        private TextView name;
        private RatingBar rating;
        private ImageView acceptButton;
        private TextView cost;
        private TextView time;

        public BidViewHolder(View itemView)
        {
            super(itemView);
            photo = (CircleImageView) itemView.findViewById(R.id.ivPhoto);
            name = (TextView) itemView.findViewById(R.id.tvName);
            rating = (RatingBar) itemView.findViewById(R.id.ratingBar);
            acceptButton = (ImageView) itemView.findViewById(R.id.accept);
            cost = (TextView) itemView.findViewById(R.id.tvCost);
            time = (TextView) itemView.findViewById(R.id.tvTime);
        }
    }

    /**
     * Receives accept taps with the row's adapter position.
     */
    public interface BidListener
    {
        void onAccept(int position);
    }
}
