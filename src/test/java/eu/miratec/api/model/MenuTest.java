/*
 * Checks that Menu.getMeals, read through Gson, flattens the days' meal lists in day order, passes
 * over days without meals, and ends its iterator as a Java iterator must.
 */
package eu.miratec.api.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.Gson;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class MenuTest {

    private static List<Long> mealIds(String json) {
        List<Long> ids = new ArrayList<Long>();
        // Gson accepts the unquoted names in these test strings because fromJson on a string reads
        // leniently.
        for (DateAndMeal m : new Gson().fromJson(json, Menu.class).getMeals()) {
            ids.add(m.meal.getId());
        }
        return ids;
    }

    @Test
    public void getMealsWalksAllDaysAndSkipsDaysWithoutMeals() {
        // Empty days at the start, between and at the end are all passed over, leaving ids 1, 2,
        // 3.
        assertEquals(List.of(1L, 2L, 3L), mealIds("{days:[{meals:[]},{meals:[{id:1},{id:2}]},{meals:[]},{meals:[{id:3}]},{meals:[]}]}"));
        assertEquals(List.of(), mealIds("{days:[{meals:[]},{meals:[]}]}"));
        assertEquals(List.of(), mealIds("{days:[]}"));
    }

    @Test
    public void theIteratorEndsWithNoSuchElement() {
        Iterator<DateAndMeal> i = new Gson().fromJson("{days:[{meals:[{id:7}]},{meals:[]}]}", Menu.class).getMeals().iterator();
        assertTrue(i.hasNext());
        // A repeated hasNext must only look ahead, so meal 7 is still the next element.
        assertTrue(i.hasNext());
        assertEquals(7, i.next().meal.getId());
        // The trailing day has no meals, so it yields no further element.
        assertFalse(i.hasNext());
        try {
            i.next();
            fail();
        } catch (NoSuchElementException expected) {
        }
    }
}
