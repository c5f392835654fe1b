package com.dordevio.bbm.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.dordevio.bbm.Host;
import com.dordevio.bbm.R;
import com.dordevio.bbm.Users;
import com.dordevio.bbm.activity.GoodCategorySearchActivity;
import com.dordevio.bbm.activity.MainActivity;
import com.dordevio.bbm.activity.ReferenceGoodsActivity;
import com.dordevio.bbm.activity.RegisterWeChatActivity;
import com.dordevio.bbm.activity.SentOkActivity;
import com.dordevio.bbm.model.GoodsModel;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Jobs 4-6: the sent screen's sharing, the reference goods screens, the screens that only show a layout. */
@RunWith(RobolectricTestRunner.class)
public class AfterPostTest {

    @Before
    public void setUp() {
        Host.setUp();
    }

    private static Activity sentOk(String text) {
        return Host.start(new Intent(Users.app(), SentOkActivity.class).putExtra("text", text)
                .putExtra("photo", "http://www.partner-store.example/img/p107.png").putExtra("fid", "4242"));
    }

    private static SendMessageToWX.Req shared(Runnable action) {
        SendMessageToWX.Req req = Users.shared(action);
        assertEquals("http://api.share.example/wap/detail/?id=4242", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertTrue(req.message.thumbData.length > 0);
        return req;
    }

    @Test
    public void sentScreenSharesToChatAndMomentsThenOkGoesToFeed() {
        Activity ok = sentOk("帮我选手机");
        SendMessageToWX.Req chat = shared(() -> ok.findViewById(R.id.iv_share_wx_friend).performClick());
        assertEquals(SendMessageToWX.Req.WXSceneSession, chat.scene);
        assertEquals(ok.getString(R.string.help_me), chat.message.title);
        assertEquals("帮我选手机", chat.message.description);

        ok.findViewById(R.id.cb_share_wx_friends).performClick();
        SendMessageToWX.Req moments = shared(() -> ok.findViewById(R.id.ok_tv).performClick());
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, moments.scene);
        assertEquals("帮我选手机", moments.message.title);
        Intent feed = shadowOf(ok).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), feed.getComponent().getClassName());
        assertEquals(1, feed.getIntExtra("page", 0));
        assertTrue(ok.isFinishing());
    }

    /** A cover address that answers no image: both shares go out without a thumbnail. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void coverThatIsNoImageIsSharedWithoutThumbnail() {
        Activity ok = Host.start(new Intent(Users.app(), SentOkActivity.class).putExtra("text", "帮我选手机")
                .putExtra("photo", "http://www.partner-store.example/item/102.html").putExtra("fid", "4242"));
        assertNull(Users.shared(() -> ok.findViewById(R.id.iv_share_wx_friend).performClick()).message.thumbData);
        assertNull(Users.shared(() -> ok.findViewById(R.id.iv_share_wx_friends).performClick()).message.thumbData);
    }

    private static String title(ViewGroup grid, int child) {
        return ((TextView) grid.getChildAt(child).findViewById(R.id.goods_title)).getText().toString();
    }

    @Test
    public void referenceGoodsByCategoryAndKeywordSortedComeBackToCaller() throws Exception {
        GoodsTest.signIn(Users.signUp("参考"), "1990-01-01", "0");
        Activity ref = Host.start(new Intent(Users.app(), ReferenceGoodsActivity.class));
        Activity again = Host.start(new Intent(Users.app(), ReferenceGoodsActivity.class));
        assertEquals(12, ((List<?>) ReflectionHelpers.getField(again, "child")).size()); // one entry per group
        ExpandableListView groups = (ExpandableListView) ref.findViewById(R.id.lv_goods_sort);
        shadowOf(groups).performItemClick(0); // 服装
        shadowOf(groups).performItemClick(2); // 衬衫
        Activity list = Users.next(ref);
        assertEquals("2002", list.getIntent().getStringExtra("goodId"));
        ViewGroup grid = (ViewGroup) list.findViewById(R.id.staggeredGridView1);
        assertTrue(Host.waitFor(() -> grid.getChildCount() == 1 && title(grid, 0).equals("商务免烫衬衫")));
        list.findViewById(R.id.iv_back).performClick();
        Users.back(ref, list);

        ref.findViewById(R.id.bt_show_search).performClick();
        ((EditText) ref.findViewById(R.id.ed_search)).setText("服装");
        ref.findViewById(R.id.bt_search).performClick();
        list = Users.next(ref);
        ViewGroup found = (ViewGroup) list.findViewById(R.id.staggeredGridView1);
        // by sales: 纯棉圆领T恤 1320, 休闲牛仔裤 975, ...; by price from the lowest: 59, 129 (衬衫), ...
        assertTrue(Host.waitFor(() -> found.getChildCount() >= 2 && title(found, 1).equals("休闲牛仔裤")));
        list.findViewById(R.id.cb_price).performClick();
        assertTrue(Host.waitFor(() -> found.getChildCount() >= 2 && title(found, 1).equals("商务免烫衬衫")));

        View second = found.getChildAt(1);
        float x = second.getLeft() + 5, y = second.getTop() + 5;
        long t = SystemClock.uptimeMillis();
        found.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        found.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Activity detail = Users.next(list);
        assertEquals("http://www.partner-store.example/item/102.html",
                shadowOf((WebView) detail.findViewById(R.id.web_view)).getLastLoadedUrl());
        detail.findViewById(R.id.bt_use).performClick();
        Users.back(list, detail);
        Users.back(ref, list);
        assertEquals(2000, shadowOf(ref).getResultCode());
        assertEquals("102", ((GoodsModel) shadowOf(ref).getResultIntent().getSerializableExtra("goods")).getId());
    }

    @Test
    public void layoutOnlyScreensOpen() {
        for (Class<?> screen : new Class<?>[] {GoodCategorySearchActivity.class, RegisterWeChatActivity.class}) {
            Activity shown = Host.start(new Intent(Users.app(), screen));
            assertEquals(1, ((ViewGroup) shown.findViewById(android.R.id.content)).getChildCount());
        }
    }
}
