/*
 * Checks the goods list requests against the shop server that ShopApiTestBase provides: paged
 * loading of a category, a single category, a keyword search and a sorted request. For paged
 * loading, page 2 is checked against the list it joins before it is appended, the same order the
 * goods screen uses. The gids helper reduces a GoodList to its goods' ids in order, so a whole
 * page can be compared in one assertion.
 */
package com.melmevia.apputils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melmevia.ShopApiTestBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class GoodsApiTest extends ShopApiTestBase {

    private static List<Integer> gids(GoodList list) {
        List<Integer> gids = new ArrayList<>();
        for (GoodData g : list.getGoodList())
            gids.add(g.getGid());
        return gids;
    }

    @Test
    public void goodsComeInPagesByCategoryByKeywordAndSorted() {
        // as ActivityGoodsByType: page 1 becomes the list, later pages are appended
        GoodList all = new GoodList(), page2 = new GoodList();
        // Category 0 covers all 13 goods; page 1 holds 10 of them, so page 2 has to bring exactly
        // the other 3 for the appended list to read 1 to 13.
        assertTrue(all.requestGoodListByType(0, 1));
        assertEquals(13, all.getTotalCnt());
        assertEquals(10, all.getGoodList().size());
        assertTrue(page2.requestGoodListByType(0, 2));
        // isInvalidData is asked about the incoming page and must answer false before append is
        // called.
        assertFalse(all.isInvalidData(page2));
        all.append(page2);
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13), gids(all));

        GoodList clothing = new GoodList();
        assertTrue(clothing.requestGoodListByType(3, 1));
        assertEquals(Arrays.asList(8, 9, 10), gids(clothing));
        assertEquals("Cotton T-Shirt", clothing.getGoodList().get(0).getGName());

        GoodList found = new GoodList();
        assertTrue(found.searchGoods("coffee", 1));
        assertEquals(Arrays.asList(13), gids(found));
        // An empty keyword makes searchGoods fail outright instead of returning an empty list.
        assertFalse(new GoodList().searchGoods("", 1));

        GoodList bestSellers = new GoodList();   // sort 2 (bar_sales) is the server's sortId 3, most sold first
        // Only three goods come back, with the highest sales first.
        assertTrue(bestSellers.requestGoodList(2, 1, 4));
        assertEquals(Arrays.asList(13, 12, 11), gids(bestSellers));
    }
}
