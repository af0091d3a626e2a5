/*
 * Shows servers as card rows with a name, a URL and an optional remote image loaded through
 * Picasso, and turns a tap on the card into a call on the supplied item click listener. Rows are
 * recycled, so every bind rewrites the text, the image and the click handler for the current
 * position.
 */
package info.obvobex.startrackwebservices.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import info.obvobex.startrackwebservices.R;
import info.obvobex.startrackwebservices.models.Server;

import java.util.ArrayList;

public class ServersListAdapter extends BaseAdapter {

    private final ArrayList<Server> servers;
    private final Context context;
    /**
     * May be null, in which case taps are ignored.
     */
    private final AdapterView.OnItemClickListener listener;

    public ServersListAdapter(Context context, ArrayList<Server> servers, AdapterView.OnItemClickListener listener)
    {
        super();
        this.context = context;
        this.servers = servers;
        this.listener = listener;
    }

    @Override
    public int getCount()
    {
        // A null list is treated as empty.
        if (servers!=null)
            return servers.size();
        else
            return 0;
    }

    @Override
    public Object getItem(int position)
    {
        if (servers!=null && position>=0 && position<servers.size())
            return servers.get(position);
        else
            return null;
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply the position.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent)
    {
        if (convertView==null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.server_item, parent, false);
        }

        Server server = servers.get(position);
        TextView serverName = (TextView)convertView.findViewById(R.id.txtServerName);
        TextView serverUrl = (TextView)convertView.findViewById(R.id.txtServerUrl);
        serverName.setText(server.name);
        serverUrl.setText(server.url);
        // A blank or whitespace-only image URL counts as no image.
        if (server.urlImage!=null && !server.urlImage.trim().isEmpty())
        {
            ImageView serverImg = (ImageView)convertView.findViewById(R.id.imgServer);
            Picasso.with(context).load(server.urlImage).into(serverImg);
        }
        else
        {
            // A recycled row must not keep the previous server's picture.
            ImageView serverImg = (ImageView)convertView.findViewById(R.id.imgServer);
            Picasso.with(context).cancelRequest(serverImg);
            serverImg.setImageDrawable(null);
        }

        // The anonymous listener needs a final reference to the row. Because a new listener is set
        // on every bind, a recycled card always reports its current position.
        final View finalConvertView = convertView;
        convertView.findViewById(R.id.card_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The parent is cast to AdapterView, and the row view's own id is passed as the
                // item id rather than the position that getItemId returns.
                if (listener != null)
                    listener.onItemClick((AdapterView) parent, finalConvertView, position, finalConvertView.getId());
            }
        });
        return convertView;
    }

}
