/*
 * Checks how ContentUtils resolves |~ … ~| and ${…} expressions: arithmetic, comparisons, text and
 * date operators, and the scopes a path can start from. The setup fills Profile and Cart and sets
 * the selected index of Profile.cards to 1 before opening the harness, so the page and every path
 * through [selected] read the second card. Most checks call resolve directly; others go through
 * ActionDispatcher or resolveWithData to supply an action or local data.
 */
package com.quaridor.ccmd.data.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.action2.DataStore;
import app.action2.JsonData;
import app.action2.VariableStore;
import com.quaridor.ccmd.ui.ActionDispatcher;
import start.AppHarness;
import start.CapturingJobScheduler;

/** |~ … ~| and ${…} expressions with their scopes and operators; bound elements. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CapturingJobScheduler.class)
public class ExpressionsTest {
    private AppHarness harness;

    @Before
    public void open() throws Exception {
        DataStore.getInstance().put("Profile", new JsonData("{\"name\":\"Ann\",\"city\":\"Oslo\",\"key\":\"city\","
                + "\"cards\":[{\"label\":\"a\"},{\"label\":\"b\"}]}"), "no");
        DataStore.getInstance().put("Cart", new JsonData("{\"price\":\"2.5\",\"qty\":\"4\"}"), "no");
        // The counter text gives the path and its index, so Profile.cards[selected] points at card
        // b.
        VariableStore.getInstance().parseCounter("Profile.cards[selected]:1");
        harness = AppHarness.open(new File("src/test/resources/content/expressions.json"));
    }

    private static String eval(String expression) {
        return ContentUtils.resolve(expression);
    }

    @Test
    public void pageShowsContentAndBoundPathsAndActionsEvaluateExpressions() throws Exception {
        List<String> texts = AppHarness.texts(harness.activity());
        // a StaticContent expression, a plain DataStore path and a path through the selected index
        assertEquals("[Hello from content, Ann, b]", texts.toString());

        // Cart.price 2.5 times Cart.qty 4 is stored as 10, with no trailing decimal.
        new ActionDispatcher(null, new JsonData("{\"cmd\":\"SETDATA\",\"key\":\"Cart.total\","
                + "\"value\":\"|~ Cart.price * Cart.qty ~|\"}"), harness.activity(), null).execute(null);
        harness.settle();
        assertEquals("10", DataStore.getInstance().getString("Cart.total"));
    }

    @Test
    public void arithmeticFollowsPrecedenceAndParentheses() {
        // Multiplication binds tighter, so 2 + 3 * 4 is 14, and a minus right after an operator
        // negates the next number.
        assertEquals("14", eval("|~ 2 + 3 * 4 ~|"));
        assertEquals("20", eval("|~ ( 2 + 3 ) * 4 ~|"));
        assertEquals("2.5", eval("|~ 10 / 4 ~|"));
        assertEquals("-6", eval("|~ 3 * - 2 ~|"));
        // Left-to-right reduction makes 10 - 4 - 3 give 3, where right to left would give 9.
        assertEquals("3", eval("|~ 10 - 4 - 3 ~|"));
        // operators of one rank reduce left to right
        assertEquals("4", eval("|~ 5 - 2 + 1 ~|"));
        assertEquals("4", eval("|~ 8 / 4 * 2 ~|"));
        // a group sees the expression's data
        assertEquals("8", ContentUtils.resolveWithData("|~ 2 * ( .n + 1 ) ~|", new JsonData("{\"n\":\"3\"}")));
    }

    @Test
    public void comparisonsCompareNumbersDatesOrTextAndCombine() {
        // Numeric operands compare as numbers, so 10 > 9 holds where text order would not, and 1.0
        // equals 1; quoted text and year-month-day dates compare as well.
        assertEquals("true", eval("|~ 10 > 9 ~|"));
        assertEquals("true", eval("|~ 1.0 == 1 ~|"));
        assertEquals("true", eval("|~ 'b' > 'a' ~|"));
        assertEquals("true", eval("|~ '2024-03-01' > '2024-02-01' ~|"));
        assertEquals("true", eval("|~ Profile.name == 'Ann' && 2 <= 2 ~|"));
        // With ||, the text 'yes' counts as true and 0 as false.
        assertEquals("true", eval("|~ 1 > 2 || 'yes' ~|"));
        assertEquals("false", eval("|~ 1 > 2 || 0 ~|"));
        // an empty value is neither true nor false
        assertEquals("false", eval("|~ Missing.value || 0 ~|"));
        assertTrue(new ExpressionEvaluator("Profile.city != 'Rome'").evaluateBoolean());
    }

    @Test
    public void textAndDateOperators() {
        assertEquals("abcd", eval("|~ 'ab' & 'cd' ~|"));
        // operators inside quotes are text
        assertEquals("a + bc", eval("|~ 'a + b' & 'c' ~|"));
        // substr with '1:3' keeps indexes 1 to 3 of hello, and a negative start counts from the
        // end, so ':-2' keeps the last two letters.
        assertEquals("ell", eval("|~ 'hello' substr '1:3' ~|"));
        assertEquals("lo", eval("|~ 'hello' substr ':-2' ~|"));
        assertEquals("true", eval("|~ 'hello' stringcontains 'ell' ~|"));
        assertEquals("5", eval("|~ 'hello' stringlength ~|"));
        assertEquals("2", eval("|~ Profile.cards count ~|"));
        // daysbetween gives a signed count, 30 from the first to the last of January and -30 the
        // other way; monthsbetween reads month/day/year dates and counts three from January 31 to
        // April 30.
        assertEquals("30", eval("|~ '2024-01-01' daysbetween '2024-01-31' ~|"));
        assertEquals("-30", eval("|~ '2024-01-31' daysbetween '2024-01-01' ~|"));
        assertEquals("3", eval("|~ '01/31/2024' monthsbetween '04/30/2024' ~|"));
        // delimiters that resolve to no block are left as text
        assertEquals("a |~| b", eval("a |~| b"));
    }

    @Test
    public void scopesResolveTheirSources() {
        assertEquals("Ann lives in Oslo", eval("|~ Profile.name ~| lives in |~ Profile.city ~|"));
        // The inner block resolves first to city, so the outer path becomes Profile.city.
        assertEquals("Oslo", eval("|~ Profile.|~ Profile.key ~| ~|"));
        assertEquals("b", eval("|~ Profile.cards[selected].label ~|"));
        assertEquals("", eval("|~ Missing.value ~|"));
        assertEquals("android", eval("|~ System.os ~|"));
        assertEquals("http", eval("|~ CurrentAppConfig.ccmdScheme ~|"));
        JsonData local = new JsonData("{\"item\":{\"n\":\"x\"},\"staticParameters\":{\"p\":\"y\"}}");
        // Local. and a leading dot both read from the passed data, and StaticParameters reads its
        // staticParameters object; when the data wraps a data object, a leading dot reads inside
        // it.
        assertEquals("x x y", ContentUtils.resolveWithData("|~ Local.item.n ~| |~ .item.n ~| |~ StaticParameters.p ~|", local));
        assertEquals("z", ContentUtils.resolveWithData("|~ .n ~|", new JsonData("{\"data\":{\"n\":\"z\"}}")));

        setData("SessionData.code", "42", "");
        setData("InstallData.code", "43", "");
        setData("Promo.code", "44", "1d");
        setData("Promo.gone", "45", "0mi");
        // Promo.gone expired at once with 0mi and resolves empty, hence the trailing space; the
        // values read back without a settle after setData.
        assertEquals("42 43 44 ", eval("|~ SessionData.code ~| |~ InstallData.code ~| |~ Promo.code ~| |~ Promo.gone ~|"));
    }

    private void setData(String key, String value, String expiry) {
        // Key and value go in through putString, so they need no quoting inside the action text.
        JsonData action = new JsonData("{\"cmd\":\"SETDATA\",\"expiry\":\"" + expiry + "\"}");
        action.putString("key", key);
        action.putString("value", value);
        new ActionDispatcher(null, action, harness.activity(), null).execute(null);
    }

    @Test
    public void dollarExpressionsTakeModifiers() {
        // Modifiers after the closing brace apply to the resolved value: upper case, lower case,
        // and length 3 for Ann.
        assertEquals("Hi ANN from oslo (3)",
                eval("Hi ${Profile.name}.TOUPPER from ${Profile.city}.TOLOWER (${Profile.name}.STRINGLENGTH)"));
        // a closing brace ahead of the expression is text
        assertEquals("{\"o\":{},\"n\":\"Ann\"}", eval("{\"o\":{},\"n\":\"${Profile.name}\"}"));
    }
}
