/*
 * Shows a pull-to-refresh, load-more list of help-buy posts for one feed kind. The posts are
 * fetched page by page from a JSON web API and drawn with recycled row views. The feed kind comes
 * from the fragment arguments as type. getListDate routes each load to the hot or at-list request,
 * the normal feed, or the search request. Every successful response goes to getData, which appends
 * rows to listData and advances pid, the cursor sent as the next page. Refresh and search clear
 * the rows and reset pid before loading, load-more reuses the last pid, and onLoad must run after
 * each request to stop XListView's indicators.
 */
package com.dordevio.bbm.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordevio.bbm.R;
import com.dordevio.bbm.activity.FriendActivity;
import com.dordevio.bbm.activity.HelpBuyMessageActivity;
import com.dordevio.bbm.activity.ImagePagerActivity;
import com.dordevio.bbm.common.AsyncHttpClient;
import com.dordevio.bbm.common.AsyncHttpResponseHandler;
import com.dordevio.bbm.common.RequestParams;
import com.dordevio.bbm.model.Friend;
import com.dordevio.bbm.model.HelpBuy;
import com.dordevio.bbm.utils.DateUtil;
import com.dordevio.bbm.utils.PreferencesUtils;
import com.dordevio.bbm.utils.Utils;
import com.dordevio.bbm.widget.CircularImage;
import com.dordevio.bbm.widget.XListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Row data, adapter and listView come from AdapterFragment; this class supplies the row layout,
 * the click handling and the server calls, and registers itself as XListView's refresh and
 * load-more listener.
 */
public class HelpBuyListFragmentOld extends AdapterFragment<HelpBuy> implements XListView.IXListViewListener {


    private final String TAG = "HelpBuyListFragment";
    /**
     * Text shown as the list's last refresh time; it stays null until a request succeeds or a row
     * is clicked.
     */
    private String lastRefreshTime = null;
    /**
     * Paging cursor sent as the page parameter. It starts as "0", and getData replaces it with the
     * last item's fid for "new", its aid for "friend", and an increasing page number for any other
     * type.
     */
    private String pid = "0";
    /**
     * Feed kind; getListDate recognises "hot", "new" and "friend" and makes no request for any
     * other value.
     */
    private String type = "";
    private String searchText = null;// 搜索中的文字，null 为没在搜索

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation, type and pid come back from the bundle written by onSaveInstanceState, so
        // paging resumes from the saved cursor; on a fresh start the arguments must hold type.
        if (savedInstanceState != null) {
            type = savedInstanceState.getString("type");
            pid = savedInstanceState.getString("pid");
        } else {
            type = getArguments().getString("type");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // listView is assigned here and used later in onActivityCreated, so the layout's
        // fragment_xlist must be an XListView for the casts there to succeed.
        View view = inflater.inflate(R.layout.help_buy_fragment, container, false);
        listView = (AbsListView) view.findViewById(R.id.fragment_xlist);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only pid and type are saved; the rows and searchText are not put in the bundle.
        outState.putString("pid", pid);
        outState.putString("type", type);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new Adapter(getActivity());
        ((XListView) listView).setPullLoadEnable(true);
        ((XListView) listView).setAdapter(adapter);
        ((XListView) listView).setXListViewListener(this);
        // The first page is requested only on a fresh start; after recreation nothing is loaded
        // here.
        if (savedInstanceState == null) {
            initListDate(pid);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initListDate(String pid) {
        getListDate(pid);
    }

    private void getListDate(String pid) {
        // A non-null searchText overrides type, so once search has run, every refresh and
        // load-more goes to the search request.
        if (searchText != null) {
            getNewHelpList(pid, 1, searchText);
        } else if ("hot".equals(type)) {
            // "hot" and "friend" share getAtHelpList, which picks the hot list or the at list path
            // from type.
            getAtHelpList(pid);
        } else if ("new".equals(type)) {
            getNewHelpList(pid, 0, "");
        } else if ("friend".equals(type)) {
            Log.e(TAG, "type is " + type);
            getAtHelpList(pid);
        }
    }

    @Override
    public void onRefresh() {
        // getData only ever appends, so the rows are cleared and pid is reset to "0" to make the
        // next response replace the list.
        listData.clear();
        adapter.notifyDataSetChanged();
        pid = "0";
        getListDate(pid);
    }

    @Override
    public void onLoadMore() {
        Log.e(TAG, "pid is" + pid);
        // Continues from the cursor left by the last successful getData call; before any response
        // arrives, pid is still "0" and the first page is asked for again.
        getListDate(pid);

    }

    /**
     * Ends both the pull-refresh and the load-more indicator, whichever is running, and shows
     * lastRefreshTime as the refresh label. It runs after successes, after non-1 codes and after
     * failures.
     */
    private void onLoad() {
        ((XListView) listView).stopRefresh();
        ((XListView) listView).stopLoadMore();
        ((XListView) listView).setRefreshTime(lastRefreshTime);
    }

    /**
     * Keeps the row's child views in the row's tag so findViewById runs only when a row is first
     * inflated.
     */
    private class Holder {
        public CircularImage ivPhoto;
        public ImageView ivClear;
        public TextView tvName;
        public TextView tvTime;
        public TextView tvText;
        public TextView tvCommentNumber;
        /**
         * Holds the four thing-photo slots in fixed order, iv_thing_photo1 through
         * iv_thing_photo4, so index i always means the same slot.
         */
        public ArrayList<ImageView> ivThingPhotos = new ArrayList<ImageView>();
        public TextView tvThingName;
        public TextView tvThingFrom;
    }

    @Override
    protected View getView(int position, View convertView) {
        Holder holder;
        if (convertView == null) {
            // New rows are inflated and their views looked up once; recycled rows reuse the holder
            // stored in their tag.
            convertView = LinearLayout.inflate(getActivity(), R.layout.help_buy_item, null);
            holder = new Holder();
            holder.ivPhoto = (CircularImage) convertView.findViewById(R.id.iv_photo);
            holder.ivClear = (ImageView) convertView.findViewById(R.id.iv_delete);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
            holder.tvText = (TextView) convertView.findViewById(R.id.tv_text);
            holder.tvCommentNumber = (TextView) convertView.findViewById(R.id.tv_comment_number);
            holder.ivThingPhotos.add((ImageView) convertView.findViewById(R.id.iv_thing_photo1));
            holder.ivThingPhotos.add((ImageView) convertView.findViewById(R.id.iv_thing_photo2));
            holder.ivThingPhotos.add((ImageView) convertView.findViewById(R.id.iv_thing_photo3));
            holder.ivThingPhotos.add((ImageView) convertView.findViewById(R.id.iv_thing_photo4));
            holder.tvThingName = (TextView) convertView.findViewById(R.id.tv_thing_name);
            holder.tvThingFrom = (TextView) convertView.findViewById(R.id.tv_thing_from);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
            // A recycled row may still show its previous item's photos, so all four slots are
            // hidden first and only the ones this item needs are shown again below.
            for (int i = 0; i < 4; i++) {
                holder.ivThingPhotos.get(i).setVisibility(View.GONE);
            }
        }
        final HelpBuy model = listData.get(position);
        holder.tvName.setText(model.getNamePerson());
        holder.tvText.setText(model.getText());
        // The name and the avatar both open FriendActivity for the author's user id. model is
        // final so each listener keeps this row's item even after the view is reused.
        holder.tvName.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),FriendActivity.class);
                intent.putExtra("uid", model.getUserId());
                startActivity(intent);
            }
        });
        holder.ivPhoto.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),FriendActivity.class);
                intent.putExtra("uid", model.getUserId());
                startActivity(intent);
            }
        });
        holder.tvTime.setText(model.getTime());
        // The count is joined to a localized suffix, e.g. "3" followed by the
        // help_buy_comment_number text.
        holder.tvCommentNumber.setText(model.getComment() + getString(R.string.help_buy_comment_number));
        // Image paths from the server are relative, so they are prefixed with the image host
        // before loading.
        Utils.loadImage("http://203.0.113.10:9999" + model.getPhotoUrl(), holder.ivPhoto);
        // Besides null and empty, this skips the text "null", which Android's getString yields for
        // a JSON null value.
        if (model.getPhotoThingUrl() != null && !model.getPhotoThingUrl().equals("")
                && !model.getPhotoThingUrl().equals("null")) {

            // images holds comma-separated paths. For example, "a.jpg,b.jpg" shows two slots and
            // leaves two hidden. Entries past the fourth are not displayed but stay in the array
            // handed to the pager.
            final String[] images = model.getPhotoThingUrl().split(",");
            for (int i = 0; i < images.length; i++) {
                images[i] = "http://203.0.113.10:9999" + images[i];
            }
            for (int i = 0; i < 4; i++) {
                if (i < images.length) {
                    holder.ivThingPhotos.get(i).setVisibility(View.VISIBLE);
                    Utils.loadImage(images[i], holder.ivThingPhotos.get(i));
                    // number copies i into a final local so each listener opens the pager at its
                    // own photo; the whole images array is passed so the pager can move across all
                    // of them.
                    final int number = i;
                    holder.ivThingPhotos.get(i).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(),
                                    ImagePagerActivity.class);
                            intent.putExtra("image_index", number);
                            intent.putExtra("images", images);
                            startActivity(intent);
                        }
                    });
                }
            }
        }

        return convertView;
    }

    @Override
    protected void onItemClick(AdapterView adapterView, View view, int position, long id) {
        // The click time becomes lastRefreshTime, and onLoad below shows it as the refresh label.
        lastRefreshTime = DateUtil.getCurrentDateTime();
        Intent intent = new Intent(getActivity(), HelpBuyMessageActivity.class);
        // List positions run one ahead of listData indexes: row 0 is not a data row, so position 1
        // maps to listData index 0. The HelpBuy is put in the intent whole, so it must be
        // Serializable or Parcelable.
        intent.putExtra("fid", listData.get(position - 1).getFid());
        intent.putExtra("helpBuy", listData.get(position - 1));
        startActivity(intent);
        onLoad();
    }

    /**
     * 与服务器数据交互
     */
    private void getAtHelpList(String fid) {
        // Sends uid and token read from preferences, with "" as their default, and passes fid as
        // the page; type selects the at list for "friend" and the hot list otherwise.
        try {
            RequestParams params = new RequestParams();
            String tokens = PreferencesUtils.getStringPreference(getActivity(),
                    "tokens", "");
            String user_id = PreferencesUtils.getStringPreference(getActivity(),
                    "user_id", "");
            params.put("uid", user_id);
            params.put("token", tokens);
            params.put("page", fid);
            Log.e(TAG, "fid" + fid);
            AsyncHttpClient ahc = new AsyncHttpClient();
            String path = null;
            if ("friend".equals(type)) {
                path = "/feed/atlist";
            } else {
                path = "/feed/hotlist";
            }
            ahc.get(getActivity(), "https://api.helpbuy.example" + path,
                    params, new AsyncHttpResponseHandler() {
                        @Override
                        public void onStart() {
                            super.onStart();
                            Log.e(TAG, "++++++++++onStart");
                        }

                        @Override
                        public void onFinish() {
                            super.onFinish();
                        }

                        @Override
                        public void onSuccess(String content) {
                            super.onSuccess(content);
                            try {
                                JSONObject jsonObject = new JSONObject(content);
                                Log.e(TAG, "++++++++++++++++++++++" + content);
                                int result = jsonObject.getInt("code");
                                // Only code 1 counts as success; any other code just stops the
                                // indicators and leaves rows and pid unchanged. A body that is not
                                // valid JSON is only logged.
                                if (1 == result) {
                                    lastRefreshTime = DateUtil.getCurrentDateTime();
                                    JSONObject object = (JSONObject) jsonObject.get("data");
                                    getData(object);
                                } else {
                                    onLoad();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(Throwable error, String content) {
                            Log.e(TAG, "fail" + content);
                            onLoad();
                            onLoadFailed();
                        }
                    });
        } catch (Exception e) {
            // Exceptions thrown while building or sending the request end up here, and only
            // closeRequestDialog is called.
            closeRequestDialog();
        }
    }

    /**
     * 与服务器数据交互
     */
    private void getNewHelpList(String fid, final int sort, String searchText) {
        // sort 0 loads the normal feed for this type at five items per page; any other sort
        // searches post titles for searchText with the same page size.
        if (sort == 0) {
            try {
                RequestParams params = new RequestParams();
                String tokens = PreferencesUtils.getStringPreference(getActivity(),
                        "tokens", "");
                String user_id = PreferencesUtils.getStringPreference(getActivity(),
                        "user_id", "");
                params.put("uid", user_id);
                params.put("token", tokens);
                params.put("type", type);
                params.put("size", "5");
                params.put("page", fid);
                AsyncHttpClient ahc = new AsyncHttpClient();
                ahc.get(getActivity(), "https://api.helpbuy.example/feed/listfeed",
                        params, new AsyncHttpResponseHandler() {
                            @Override
                            public void onStart() {
                                super.onStart();
                                Log.e(TAG, "++++++++++onStart");
                            }

                            @Override
                            public void onFinish() {
                                super.onFinish();
                            }

                            @Override
                            public void onSuccess(String content) {
                                super.onSuccess(content);
                                try {
                                    JSONObject jsonObject = new JSONObject(content);
                                    Log.e(TAG, "++++++++++++++++++++++" + content);
                                    int result = jsonObject.getInt("code");
                                    // Same handling as the hot list: code 1 parses data, and
                                    // anything else only ends the loading indicators.
                                    if (1 == result) {
                                        lastRefreshTime = DateUtil.getCurrentDateTime();
                                        JSONObject object = (JSONObject) jsonObject.get("data");
                                        getData(object);
                                    } else {
                                        onLoad();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(Throwable error, String content) {
                                onLoad();
                                onLoadFailed();
                            }
                        });
            } catch (Exception e) {
                closeRequestDialog();
            }
        } else {
            // The search sends title and no type, so results do not depend on the feed kind,
            // though getData still uses type to choose the next cursor.
            try {
                RequestParams params = new RequestParams();
                String tokens = PreferencesUtils.getStringPreference(getActivity(),
                        "tokens", "");
                String user_id = PreferencesUtils.getStringPreference(getActivity(),
                        "user_id", "");
                params.put("uid", user_id);
                params.put("token", tokens);
                params.put("title", searchText);
                params.put("size", "5");
                params.put("page", fid);
                AsyncHttpClient ahc = new AsyncHttpClient();
                ahc.get(getActivity(), "https://api.helpbuy.example/feed/search",
                        params, new AsyncHttpResponseHandler() {
                            @Override
                            public void onStart() {
                                super.onStart();
                                Log.e(TAG, "++++++++++onStart");
                            }

                            @Override
                            public void onFinish() {
                                super.onFinish();
                            }

                            @Override
                            public void onSuccess(String content) {
                                super.onSuccess(content);
                                try {
                                    JSONObject jsonObject = new JSONObject(content);
                                    Log.e(TAG, "++++++++++++++++++++++" + content);
                                    int result = jsonObject.getInt("code");
                                    if (1 == result) {
                                        lastRefreshTime = DateUtil.getCurrentDateTime();
                                        JSONObject object = (JSONObject) jsonObject.get("data");
                                        getData(object);
                                    } else {
                                        onLoad();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(Throwable error, String content) {
                                onLoad();
                                onLoadFailed();
                            }
                        });
            } catch (Exception e) {
                closeRequestDialog();
            }
        }
    }

    /**
     * 获得从服务器获得的数据
     */
    private void getData(JSONObject object) {
        // Every field except atuser is required. A missing key makes getString throw, which ends
        // the loop with earlier items already in listData but skips onLoad and the data-set
        // notification.
        try {
            JSONArray list = object.getJSONArray("list");
            // id keeps the cursor key of the last parsed item only; with an empty list it stays
            // "", and that becomes pid for "new" and "friend".
            String id = "";
            for (int i = 0; i < list.length(); i++) {
                JSONObject jsonObject = (JSONObject) list.get(i);
                HelpBuy helpBuy = new HelpBuy();
                helpBuy.setNamePerson(jsonObject.getString("nickname"));
                helpBuy.setPhotoUrl(jsonObject.getString("icon"));
                helpBuy.setText(jsonObject.getString("content"));
                helpBuy.setPhotoThingUrl(jsonObject.getString("images"));
                helpBuy.setFid(jsonObject.getString("fid"));
                helpBuy.setComment(jsonObject.getString("comment"));
                helpBuy.setTime(jsonObject.getString("showtime"));
                helpBuy.setUserId(jsonObject.getString("user_id"));
                helpBuy.setThankText(jsonObject.getString("remark"));
                if ("new".equals(type)) {
                    id = jsonObject.getString("fid");
                } else if ("friend".equals(type)) {
                    id = jsonObject.getString("aid");
                }
                JSONArray atArray = null;
                // atuser is optional; when it is absent the exception is swallowed and
                // setAtUserList is never called for this item.
                try {
                    atArray = jsonObject.getJSONArray("atuser");
                } catch (Exception e) {
                }
                ArrayList<Friend> friends = new ArrayList<Friend>();
                if (atArray != null) {
                    Log.e(TAG, friends.size() + "");
                    Log.e(TAG, atArray + "");
                    for (int j = 0; j < atArray.length(); j++) {
                        JSONObject atUser = (JSONObject) atArray.get(j);
                        Friend friend = new Friend();
                        friend.setUid(atUser.getString("uid"));
                        friend.setPhotoUrl(atUser.getString("icon"));
                        Log.e(TAG, friend.getPhotoUrl());
                        Log.e(TAG, friend.getUid());
                        friends.add(friend);
                    }
                    helpBuy.setAtUserList(friends);
                }
                listData.add(helpBuy);
            }
            // "new" and "friend" page by the id of the last item received, so the next request
            // continues after it.
            if ("friend".equals(type)) {
                pid = id;
                Log.e(TAG, "friend id is " + pid);
            } else if ("new".equals(type)) {
                pid = id;
            } else {
                // Other types count pages. From "0" the value becomes "1" and then "2", so the
                // second request asks for page 2; from "2" it becomes "3".
                if (Integer.parseInt(pid) == 0) {
                    pid = 1 + "";
                }
                pid = (Integer.parseInt(pid) + 1) + "";
            }
            Log.e(TAG, "++++++++++++++++++++++++++++++++++");
            onLoad();
            // The view is notified once, after all parsed items are appended, rather than once per
            // item.
            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * 字符串list转string[]
     */
    private String[] changeArray(ArrayList<String> photoList) {
        // Copies the strings into an array of the same size, in list order; an empty list gives an
        // empty array.
        String[] strings = new String[photoList.size()];
        for (int i = 0; i < photoList.size(); i++) {
            strings[i] = photoList.get(i);
        }
        return strings;
    }

    /**
     * 在碎片中加入搜索功能
     */
    public void search(String searchText) {
        // searchText stays set after this, so later refreshes and load-more calls keep searching
        // with it.
        this.searchText = searchText;
        listData.clear();
        adapter.notifyDataSetChanged();
        pid = "0";
        // The first search page is requested with an empty page value rather than pid; pid is
        // reset to "0" and then replaced by getData from the response.
        getNewHelpList("", 1, searchText);
    }
}
