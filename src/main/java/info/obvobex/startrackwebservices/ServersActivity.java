/*
 * Shows the servers saved in the application as a sorted list and sends the tapped one back to the
 * activity that started this one. onCreate copies the values of the app's saved-server map into
 * serverArrayList, sorts it and gives that same list to the adapter. onItemClick later reads
 * serverArrayList by the tapped position, so the list and the adapter must keep the same order.
 */
package info.obvobex.startrackwebservices;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import info.obvobex.startrackwebservices.adapters.ServersListAdapter;
import info.obvobex.startrackwebservices.app.StartrackApp;
import info.obvobex.startrackwebservices.models.Server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class ServersActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Extra key under which onItemClick puts the chosen Server in the result intent; the caller
     * must read it with this same key.
     */
    public static final String SERVER_SELECTED = "server_selected";
    private ArrayList<Server> serverArrayList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_servers);

        StartrackApp app = (StartrackApp)getApplication();
        ListView list = (ListView)findViewById(R.id.lstServers);

        Collection<Server> servers = app.getSavedServers().values();
        serverArrayList = new ArrayList<Server>(servers.size());
        for (Server server : servers){
            serverArrayList.add(server);
        }
        // The map's values have no fixed order, so sorting here by Server's natural ordering gives
        // a stable display order.
        Collections.sort(serverArrayList);
        assert list != null;
        list.setAdapter(new ServersListAdapter(this, serverArrayList, this));
        list.setOnItemClickListener(this);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(android.R.anim.fade_in, R.anim.hide_slide_down);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent returnIntent = new Intent();
        // The position indexes serverArrayList directly, which is valid because the adapter was
        // built on this same list.
        returnIntent.putExtra(SERVER_SELECTED,serverArrayList.get(position));
        setResult(RESULT_OK,returnIntent);
        finish();
    }
}
