/*
 * Lists nearby users for the device's current location and returns the one the user taps to the
 * caller. onCreate registers a location listener on the application object and starts its shared
 * location client. Each location fix calls loadBusinesses, which posts the coordinates with the
 * stored uid and token. The reply's nickname/uid pairs are appended to two parallel lists that
 * back the list view. onDestroy stops the client and removes the listener so the application no
 * longer calls into this activity.
 */
package com.dordevio.bbm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dordevio.bbm.R;
import com.dordevio.bbm.common.AsyncHttpClient;
import com.dordevio.bbm.common.AsyncHttpResponseHandler;
import com.dordevio.bbm.common.RequestParams;
import com.dordevio.bbm.config.AppApplication;
import com.dordevio.bbm.utils.PreferencesUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 附近的商家（按当前位置找附近的人），选中的以结果 13 返回：label 为名字，url 为其 uid
 */
public class PositionBusinessesActivity extends BaseActivity {

    /**
     * names and uids are parallel: index i of each comes from the same server entry, because both
     * are appended in the same loop iteration. The adapter shows only names.
     */
    private final ArrayList<String> names = new ArrayList<String>();
    private final ArrayList<String> uids = new ArrayList<String>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_position_businesses);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.tv_title)).setText("附近商家");
        ListView listView = (ListView) findViewById(R.id.lv_businesses);
        // The adapter wraps the names list itself, so appending to names and then calling
        // notifyDataSetChanged is enough to refresh the rows.
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // The tapped position indexes both lists. Result code 13 carries that row's
                // nickname as label and its uid as url.
                intent.putExtra("label", names.get(position));
                intent.putExtra("url", uids.get(position));
                setResult(13, intent);
                finish();
            }
        });
        AppApplication app = (AppApplication) getApplication();
        app.setUpdateLocation(new AppApplication.OnUpdateLocationListener() {
            @Override
            public void onPlay(double lat, double lng, String addr) {
                loadBusinesses(lat, lng);
            }
        });
        // Every location update triggers a new request, and each reply is appended without
        // clearing the rows already in the lists.
        app.mLocationClient.start();
    }

    @Override
    protected void onDestroy() {
        AppApplication app = (AppApplication) getApplication();
        app.mLocationClient.stop();
        // The listener is removed after the client stops, so a late update no longer reaches this
        // destroyed activity.
        app.setUpdateLocation(null);
        super.onDestroy();
    }

    private void loadBusinesses(double lat, double lng) {
        RequestParams params = new RequestParams();
        params.put("uid", PreferencesUtils.getStringPreference(this, "user_id", ""));
        params.put("token", PreferencesUtils.getStringPreference(this, "tokens", ""));
        params.put("lat", String.valueOf(lat));
        params.put("lng", String.valueOf(lng));
        // Only the first page of results is requested.
        params.put("page", "1");
        new AsyncHttpClient().post(this, "https://api.nearbyapp.example/user/location", params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(String content) {
                        try {
                            // Expects a top-level data array of objects that have nickname and uid
                            // strings. A missing key throws JSONException, which is only printed,
                            // and notifyDataSetChanged is then skipped for this reply.
                            JSONArray data = new JSONObject(content).getJSONArray("data");
                            for (int i = 0; i < data.length(); i++) {
                                names.add(data.getJSONObject(i).getString("nickname"));
                                uids.add(data.getJSONObject(i).getString("uid"));
                            }
                            adapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }
}
