/*
 * Supplies rows for a list widget from a list of Jockey items, each row showing a round photo and
 * a name. The same list is given to ArrayAdapter, so its count and positions match the ones
 * getView reads.
 */
package net.elnorel.jockey.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import net.elnorel.jockey.R;
import net.elnorel.jockey.model.Jockey;

public class SearchAdapter extends ArrayAdapter<Jockey>
{
    private Context context;
    private List<Jockey> drivers;
    private LayoutInflater inflater;

    public SearchAdapter(Context context, List<Jockey> drivers)
    {
        super(context, R.layout.item_search, drivers);
        this.context = context;
        this.drivers = drivers;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A new row view is inflated on each call, and convertView is not used.
        View view = inflater.inflate(R.layout.item_search, parent, false);
        CircleImageView photo = (CircleImageView) view.findViewById(R.id.ivPhoto);
        TextView name = (TextView) view.findViewById(R.id.tvName);
        Jockey jockey = drivers.get(position);

        // The image value is loaded as a full URL; the rs drawable shows until it loads.
        Picasso.get().load(jockey.getImage()).placeholder(R.drawable.rs).into(photo);
        name.setText(jockey.getName());

        return view;
    }
}
