package com.dordevio.bbm.home;

import static com.dordevio.bbm.home.App.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dordevio.bbm.Host;
import com.dordevio.bbm.R;
import com.dordevio.bbm.activity.FriendActivity;
import com.dordevio.bbm.activity.HelpBuyMessageActivity;
import com.dordevio.bbm.activity.MainActivity;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A post's detail: replies, @-replies, paging; its photos, goods and author; sharing to WeChat. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DetailTest {

    @Before
    public void setUp() {
        App.setUp();
        WXAPIFactory.lastReq = null;
    }

    private static String reply(ListView list, int i) {
        return text(list.getAdapter().getView(i + 2, null, list), R.id.tv_text);
    }

    @Test
    public void detailPagesRepliesAndTakesRepliesAndAtReplies() throws Exception {
        JSONObject author = App.register("阿卯"), reader = App.register("阿辰");
        String fid = App.post(App.login(author), "详情页求助");
        for (int i = 0; i < 12; i++) {
            App.call(author, "/feed/repply", "fid=" + fid + "&content=补充" + i);
        }
        App.login(reader);
        App.row(App.feed(), "详情页求助").performClick();
        Activity detail = App.open();
        ListView list = (ListView) detail.findViewById(R.id.lv_list_help_buy_message);
        assertEquals("阿卯", text(detail.getWindow().getDecorView(), R.id.tv_name));
        assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 10 + 3)); // two headers and the footer
        assertEquals("补充11", reply(list, 0));
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
        assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 12 + 3));
        assertEquals("补充0", reply(list, 11));

        TextView box = (TextView) detail.findViewById(R.id.et_reply_content);
        box.setText("我也想要");
        detail.findViewById(R.id.bt_reply).performClick();
        assertTrue(Host.waitFor(() -> "我也想要".equals(reply(list, 0))));
        assertEquals("", box.getText().toString());
        list.performItemClick(null, 2 + 1, 0);
        assertEquals("@阿卯 ", box.getText().toString());
        box.append("好的");
        Host.idleFor(1100); // a second tap within 1 s is ignored
        detail.findViewById(R.id.bt_reply).performClick();
        assertTrue(Host.waitFor(() -> App.state().toString().contains("\"content\":\"@阿卯 好的\",\"images\":\"\",\"at\":\""
                + author.optString("user_id"))));

        // by fid alone, as from a push or the message centre
        String fid2 = App.call(author, "/feed/postfeed", "content=点名求助&at=" + reader.getString("user_id")).getString("data");
        Activity byFid = Host.start(new Intent(App.app(), HelpBuyMessageActivity.class).putExtra("fid", fid2));
        assertTrue(Host.waitFor(() -> "点名求助".equals(text(byFid.getWindow().getDecorView(), R.id.tv_text))));
        assertEquals(1, ((ViewGroup) byFid.findViewById(R.id.lay_friend_photos)).getChildCount());
    }

    @Test
    public void emptyTooLongAndFailedReplies() throws Exception {
        JSONObject author = App.register("阿申");
        String fid = App.post(App.login(author), "马上删除");
        Activity detail = Host.start(new Intent(App.app(), HelpBuyMessageActivity.class).putExtra("fid", fid));
        TextView box = (TextView) detail.findViewById(R.id.et_reply_content);
        View send = detail.findViewById(R.id.bt_reply);
        box.setText("  ");
        assertFalse(send.isEnabled());
        box.setText(new String(new char[120]).replace('\0', '长'));
        assertEquals(100, box.getText().length());
        assertEquals(App.app().getString(R.string.only_100), ShadowToast.getTextOfLatestToast());
        App.call(author, "/feed/delete", "id=" + fid);
        send.performClick();
        assertTrue(Host.waitFor(() -> App.app().getString(R.string.no_sent_ok).equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(send.isEnabled());
    }

    /** Whether the image's middle pixel has the colour of the backend's generated image path (JPEG: near it). */
    private static boolean colourOf(String path, Bitmap image) {
        int rgb = 0x404040 | (path.hashCode() & 0xbfbfbf), got = image.getPixel(image.getWidth() / 2, image.getHeight() / 2);
        for (int shift = 0; shift <= 16; shift += 8) {
            if (Math.abs(((got >> shift) & 0xff) - ((rgb >> shift) & 0xff)) >= 12) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void avatarPhotosGoodsAndAuthorOpen() throws Exception {
        JSONObject author = App.register("阿酉");
        App.call(author, "/feed/postfeed", "content=看图求助&images=/img/b1.png,/img/b2.png");
        App.call(author, "/feed/postfeed", "content=看货求助&pid=103");
        App.login(App.register("阿戌"));
        View row = App.row(App.feed(), "看图求助");
        ImageView avatar = (ImageView) row.findViewById(R.id.iv_person_photo);
        String icon = "/img/" + author.getString("mobile") + ".png";
        assertTrue(Host.waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable
                && colourOf(icon, ((BitmapDrawable) avatar.getDrawable()).getBitmap())));
        ((ViewGroup) row.findViewById(R.id.lay_image)).getChildAt(1).performClick();
        Activity pager = App.open();
        assertArrayEquals(new String[] {"/img/b1.png", "/img/b2.png"}, pager.getIntent().getStringArrayExtra("images"));
        assertEquals(1, ((ViewPager) pager.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("2/2", text(pager.getWindow().getDecorView(), R.id.indicator));

        View goodsRow = App.row(App.feed(), "看货求助");
        ((ViewGroup) goodsRow.findViewById(R.id.lay_image)).getChildAt(0).performClick();
        WebView page = (WebView) App.open().findViewById(R.id.web_view1);
        assertEquals("http://www.partner-store.example/item/103.html", shadowOf(page).getLastLoadedUrl());
        goodsRow.findViewById(R.id.tv_name).performClick();
        Activity profile = App.open();
        assertTrue(profile instanceof FriendActivity);
        assertEquals(author.getString("user_id"), profile.getIntent().getStringExtra("uid"));
        goodsRow.performClick();
        App.open().findViewById(R.id.iv_person_photo).performClick();
        assertEquals(author.getString("user_id"), App.open().getIntent().getStringExtra("uid"));
    }

    private static SendMessageToWX.Req shared() {
        Host.waitFor(() -> WXAPIFactory.lastReq != null);
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.lastReq;
        WXAPIFactory.lastReq = null;
        return req;
    }

    private static Bitmap thumb(SendMessageToWX.Req req) {
        Bitmap thumb = BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length);
        assertEquals(50, thumb.getWidth());
        return thumb;
    }

    @Test
    public void sharesCarryLinkTitleAndThumbnail() throws Exception {
        JSONObject author = App.register("阿亥");
        App.call(author, "/feed/postfeed", "content=分享商品&pid=101");
        MainActivity main = App.login(author);
        String fid = App.post(main, "分享我的求助");
        App.sentOk.findViewById(R.id.iv_share_wx_friend).performClick();
        SendMessageToWX.Req req = shared();
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertTrue(((WXWebpageObject) req.message.mediaObject).webpageUrl.endsWith("/wap/detail/?id=" + fid));
        assertEquals("分享我的求助", req.message.description);
        thumb(req);

        App.row(App.feed(), "分享商品").performClick();
        App.open().findViewById(R.id.iv_ok).performClick();
        req = shared();
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("分享商品", req.message.title);
        assertTrue(colourOf("/img/p101.png", thumb(req)));

        main.findViewById(R.id.rb_me).performClick();
        ListView mine = (ListView) main.getLocalActivityManager().getActivity("Module2").findViewById(R.id.fragment_xlist);
        assertTrue(App.row(mine, "分享我的求助").performLongClick());
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_share_friends).performClick();
        req = shared();
        assertEquals("分享我的求助", req.message.title);
        assertTrue(((WXWebpageObject) req.message.mediaObject).webpageUrl.endsWith("?id=" + fid));
    }
}
