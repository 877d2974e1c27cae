/*
 * Follows the fixed-menu home of demo app 5. That home finishes and starts its autoopen child, a
 * feed carrying the fixedmenu extra and category path [0]. The child's ActionsContentView holds a
 * side menu of the home categories, and the Menu title toggles it. Choosing Contacts finishes the
 * feed and opens a contact activity for category [3] that carries the same menu.
 */
package com.zenrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The fixed-menu home opens its autoopen child beside a side menu of the home categories. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc001")
public class FixedMenuTest {

	@Test
	public void homeOpensItsChildBesideTheMenuWhichTogglesAndSwitchesPages() throws Exception {
		Activity home = AppRunner.demo(5);
		Activity news = AppRunner.next(5000);
		assertTrue(home.isFinishing());
		assertTrue(news instanceof AppsBuilderFeed);
		assertTrue(news.getIntent().getBooleanExtra("fixedmenu", false));
		assertEquals(Arrays.asList(0), news.getIntent().getIntegerArrayListExtra("category"));

		ActionsContentView menu = (ActionsContentView) news.findViewById(R.id.contenuto);
		View actions = menu.getActionsLayout();
		// Each category title is followed by its subtitle, so four categories give eight strings.
		assertEquals(Arrays.asList("News", "Latest news", "About", "Web page", "Gallery", "Photos", "Contacts", "Reach us"),
				AppRunner.texts(actions));
		// The width is 130 dp turned into pixels: at density 1.5, round(130 × 1.5) = round(195.0)
		// gives 195 px.
		assertEquals(Math.round(130 * news.getResources().getDisplayMetrics().density), actions.getWidth());
		CategoryTest.shows(news, "New season opens");

		// The menu starts shown, so the first tap hides it and the second shows it again.
		AppRunner.tap(news.getWindow().getDecorView(), "Menu");
		assertFalse(menu.isActionsShown());
		AppRunner.tap(news.getWindow().getDecorView(), "Menu");
		assertTrue(menu.isActionsShown());

		AppRunner.tap(actions, "Contacts");
		Activity contacts = AppRunner.next(5000);
		assertTrue(news.isFinishing());
		assertTrue(contacts instanceof AppsBuilderContact);
		assertTrue(contacts.getIntent().getBooleanExtra("fixedmenu", false));
		assertEquals(Arrays.asList(3), contacts.getIntent().getIntegerArrayListExtra("category"));
		CategoryTest.shows(contacts, "Call us");
		// Child 0 of the contact page's menu layout is a ListView whose adapter holds the four
		// home categories.
		assertEquals(4, ((android.widget.ListView) ((ActionsContentView) contacts.findViewById(R.id.contenuto))
				.getActionsLayout().getChildAt(0)).getAdapter().getCount());
	}
}
