package com.dordevio.bbm.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordevio.bbm.Host;
import com.dordevio.bbm.R;
import com.dordevio.bbm.Users;
import com.dordevio.bbm.activity.GoodCategoryActivity;
import com.dordevio.bbm.activity.SentHelpActivity;
import com.dordevio.bbm.model.GoodsModel;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.function.Consumer;

/** Job 3: goods picked by quick category, keyword and vendor category go out with the post; the category rule. */
@RunWith(RobolectricTestRunner.class)
public class GoodsTest {

    @Before
    public void setUp() {
        Host.setUp();
    }

    /** A birthday years (and days more) ago. */
    static String bday(int years, int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -years);
        c.add(Calendar.DAY_OF_YEAR, -days);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    /** The device is signed in as user, with the given birthday and sex. */
    static void signIn(JSONObject user, String bday, String sex) {
        Users.signIn(user);
        Users.setPref("bday", bday);
        Users.setPref("sex", sex);
    }

    /**
     * On the post screen: opens the goods categories, does open there (on the vendor screen then picks 美妆), waits
     * for title to head the goods list, picks it.
     */
    private static void pick(SentHelpActivity a, Consumer<Activity> open, String title) {
        a.findViewById(R.id.iv_use_goods).performClick();
        Activity categories = Users.next(a);
        open.accept(categories);
        Activity list = Users.next(categories);
        GridView goods = (GridView) list.findViewById(R.id.gv_goods);
        GridView vendorCategories = (GridView) list.findViewById(R.id.gv_category);
        if (vendorCategories != null) {
            assertTrue(Host.waitFor(() -> goods.getAdapter().getCount() > 0));
            shadowOf(vendorCategories).performItemClick(2); // 美妆
        }
        assertTrue(Host.waitFor(() -> goods.getAdapter().getCount() > 0
                && ((GoodsModel) goods.getAdapter().getItem(0)).getText().equals(title)));
        shadowOf(goods).performItemClick(0);
        Activity detail = Users.next(list);
        detail.findViewById(R.id.bt_use).performClick();
        Users.back(list, detail);
        assertTrue(list.isFinishing());
        Users.back(categories, list);
        Users.back(a, categories);
    }

    @Test
    public void goodsFromCategoryKeywordAndVendorArePosted() throws Exception {
        JSONObject me = Users.signUp("挑货人");
        signIn(me, bday(20, 0), "1");
        SentHelpActivity a = (SentHelpActivity) Host.start(new Intent(Users.app(), SentHelpActivity.class));
        String text = "哪个好用 " + Users.uid(me);
        ((EditText) a.findViewById(R.id.sent_text_ev)).setText(text);

        pick(a, c -> ((LinearLayout) c.findViewById(R.id.lay_category1)).getChildAt(0).performClick(), "丝绒哑光口红");
        pick(a, c -> {
            c.findViewById(R.id.iv_search_goods).performClick();
            ((EditText) c.findViewById(R.id.ed_search)).setText("耳机");
            c.findViewById(R.id.bt_search).performClick();
        }, "降噪蓝牙耳机");
        pick(a, c -> c.findViewById(R.id.iv_good_for_vendor).performClick(), "补水保湿面膜10片");

        // own thank-you text
        a.findViewById(R.id.lay_set_gift).performClick();
        Activity thank = Users.next(a);
        thank.findViewById(R.id.cb_thank).performClick();
        ((EditText) thank.findViewById(R.id.ed_thank_text)).setText("请你喝奶茶");
        thank.findViewById(R.id.tv_ok).performClick();
        Users.back(a, thank);

        a.findViewById(R.id.sent_tv).performClick();
        assertTrue(Host.waitFor(a::isFinishing));
        Intent ok = shadowOf(a).getNextStartedActivity();
        JSONObject feed = Users.record("feeds", "content", text);
        assertEquals("[\"107\",\"110\",\"108\"]", feed.getJSONArray("pids").toString());
        assertEquals("请你喝奶茶", feed.getString("remark"));
        assertEquals("", feed.getString("images"));
        assertEquals("http://www.partner-store.example/img/p107.png", ok.getStringExtra("photo"));
    }

    /** Quick categories by age (over 24) and sex ("1"); the grid's names by age only. */
    @Test
    public void categoriesFollowAgeAndSex() throws Exception {
        JSONObject me = Users.signUp("分类");
        String[][] cases = {
            {bday(24, 30), "0", "数码", "手机"},
            {bday(24, 30), "1", "彩妆", "手机"},
            {bday(25, 1), "0", "茶酒", "茶叶"},
            {bday(40, 0), "1", "护肤", "茶叶"},
        };
        for (String[] c : cases) {
            signIn(me, c[0], c[1]);
            Activity categories = Host.start(new Intent(Users.app(), GoodCategoryActivity.class));
            LinearLayout first = (LinearLayout) ((LinearLayout) categories.findViewById(R.id.lay_category1)).getChildAt(0);
            assertEquals(c[2], ((TextView) first.getChildAt(1)).getText().toString());
            assertEquals(c[3], ((GridView) categories.findViewById(R.id.gv_for_category)).getAdapter().getItem(0));
        }
    }
}
