package com.dordevio.bbm.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dordevio.bbm.R;
import com.dordevio.bbm.model.GoodsSortBig;
import com.dordevio.bbm.model.GoodsSortSmall;
import com.dordevio.bbm.service.GoodsXmlParserHandler;

import org.junit.Test;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

/** Rules of the first commit's helpers that the screens rest on. */
public class RulesTest {

    @Test
    public void levelFromAchievementPointsDoublesPerLevel() {
        assertEquals(1, Utils.getLevel(""));
        assertEquals(1, Utils.getLevel("null"));
        assertEquals(1, Utils.getLevel("39"));
        assertEquals(1, Utils.getLevel("10"));
        assertEquals(1, Utils.getLevel("0"));
        assertEquals(2, Utils.getLevel("40"));
        assertEquals(4, Utils.getLevel("160"));
        assertEquals(R.drawable.level1, Utils.getMyDrawable(-1));
        assertEquals(R.drawable.level4, Utils.getMyDrawable(3));
        assertEquals(R.drawable.level10, Utils.getMyDrawable(42));
    }

    @Test
    public void listToArrayKeepsAnyElement() {
        assertArrayEquals(new Object[] {3, "a"}, Utils.listToArray(Arrays.asList(3, "a")));
    }

    @Test
    public void ageFromBirthday() {
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -30);
        birthday.add(Calendar.DAY_OF_YEAR, -20);
        assertEquals(30, Utils.getAge(new SimpleDateFormat("yyyy-MM-dd").format(birthday.getTime())));
        assertEquals(0, Utils.getAge("0000-00-00"));
    }

    @Test
    public void shippedGoodsCategoriesParse() throws Exception {
        GoodsXmlParserHandler handler = new GoodsXmlParserHandler();
        SAXParserFactory.newInstance().newSAXParser().parse(new File("src/main/assets/goods_sort.xml"), handler);
        List<GoodsSortBig> blocks = handler.getDataList();
        assertEquals(4, blocks.size());
        for (GoodsSortBig block : blocks) {
            assertFalse(block.getSortSmallList().isEmpty());
            for (GoodsSortSmall sort : block.getSortSmallList()) {
                assertFalse(sort.getName().isEmpty());
                assertFalse(sort.getSortBaseList().isEmpty());
            }
        }
    }
}
