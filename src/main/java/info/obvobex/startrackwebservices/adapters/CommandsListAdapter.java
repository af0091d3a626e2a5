/*
 * Lists commands, each with a name and an image. A row uses the bitmap cached at its position in
 * images when one is there; otherwise Picasso loads the command's image string into the row. Two
 * AsyncTask classes fetch a bitmap through downloadBitmap on a background thread and store it in
 * that cache, putting the one-pixel nullBitmap there when the download fails.
 * DownloadCommandImageTask also switches the row's progress bar and image visibility around the
 * download.
 */
package info.obvobex.startrackwebservices.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import info.obvobex.startrackwebservices.R;
import info.obvobex.startrackwebservices.models.Command;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CommandsListAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<Command> commandList;
    /**
     * One slot per command, indexed like commandList; its length is fixed to the list size at
     * construction.
     */
    private Bitmap[] images;
    /**
     * Stored for failed downloads so the slot becomes non-null, and getView then shows this image
     * instead of loading again.
     */
    private Bitmap nullBitmap;

    public CommandsListAdapter(Context context, ArrayList<Command> commandsList) {
        this.context = context;
        this.commandList = commandsList;
        images = new Bitmap[commandsList.size()];
        nullBitmap = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.one_empty_pixel);
    }

    @Override
    public int getCount() {
        return commandList.size();
    }

    @Override
    public Object getItem(int i) {
        // Out-of-range positions return null instead of throwing.
        return (i >= 0 && i < commandList.size())
                ? commandList.get(i)
                : null;

    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.commands_item, parent, false);
        }

        TextView tv = (TextView) convertView.findViewById(R.id.txtCommandName);
        tv.setText(commandList.get(position).getDescription());
        ImageView imgView = (ImageView) convertView.findViewById(R.id.commandImage);
        ProgressBar loading = (ProgressBar) convertView.findViewById(R.id.commandImageLoading);

        // A cached bitmap takes priority, and the progress bar is hidden so only the image shows.
        if (images[position] != null) {
            imgView.setImageBitmap(images[position]);
            loading.setVisibility(View.GONE);
            imgView.setVisibility(View.VISIBLE);
        } else if (commandList.get(position).getImageString() != null) {
            Picasso.with(context).load(commandList.get(position).getImageString())
                    .into(imgView);
        }

        return convertView;
    }

    /**
     * Takes the URL as its first parameter. It shows the progress bar while downloading, then
     * caches and shows the bitmap. If the task was cancelled or the bitmap is null, it caches
     * nullBitmap and hides the image instead.
     */
    class DownloadCommandImageTask extends AsyncTask<String, ImageView, Bitmap> {

        ImageView imgView;
        ProgressBar loading;
        private final int position;

        public DownloadCommandImageTask(ImageView imgView, ProgressBar loading,
                                        int position) {
            this.imgView = imgView;
            this.loading = loading;
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            imgView.setVisibility(View.INVISIBLE);
            loading.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            String url = params[0];
            return downloadBitmap(url);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            loading.setVisibility(View.GONE);
            if (!isCancelled() && bitmap != null) {
                CommandsListAdapter.this.images[position] = bitmap;
                imgView.setImageBitmap(bitmap);
                imgView.setVisibility(View.VISIBLE);
            } else {
                CommandsListAdapter.this.images[position] = nullBitmap;
                imgView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Fills the cache slot for one position without touching any view, so a later getView finds
     * the bitmap ready.
     */
    class PreDownloadCommandImageTask extends AsyncTask<String, ImageView, Bitmap> {

        private final int position;

        public PreDownloadCommandImageTask(int position) {
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            String url = params[0];
            return downloadBitmap(url);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                CommandsListAdapter.this.images[position] = bitmap;
            } else {
                CommandsListAdapter.this.images[position] = nullBitmap;
            }
        }
    }

    /**
     * Makes a blocking OkHttp call, so it must run off the main thread, as both tasks'
     * doInBackground methods do. It logs and returns null when the request throws IOException.
     * BitmapFactory also yields null for data it cannot decode.
     */
    private Bitmap downloadBitmap(String urlString) {
        Bitmap bitmap = null;
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(urlString)
                .build();
        try {
            Response response = client.newCall(request).execute();
            InputStream is = response.body().byteStream();
            bitmap = BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            Log.w("ImageDownloader", "Error while retrieving bitmap from " + urlString + ":\n" + e.toString());
            e.printStackTrace();
        }
        return bitmap;
    }
}
