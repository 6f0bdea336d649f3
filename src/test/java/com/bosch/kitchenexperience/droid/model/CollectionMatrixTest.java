/*
 * Builds a collection document whose layout, card templates and four articles are inlined in JSON
 * and parses it with EntityDeliveryServiceParser. It then has EntityFactory make the collection
 * and checks every cell of its CardMatrix. home() is static and package-visible, so
 * FilteredCollectionLockTest parses the same document. Each test gets its own ModelTestGraph,
 * which is closed afterwards so that the next test opens a new database.
 */
package com.bosch.kitchenexperience.droid.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;

import com.bosch.kitchenexperience.droid.model.vo.CollectionDescriptor;
import com.bosch.kitchenexperience.droid.utils.EntityDeliveryServiceParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * A collection document with its layout, card templates and elements embedded, turned into the
 * browse page's card matrix.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CollectionMatrixTest {

    private ModelTestGraph _graph;

    @Before
    public void setUp() throws Exception {
        _graph = new ModelTestGraph();
    }

    @After
    public void tearDown() throws Exception {
        _graph.close();
    }

    /**
     * A card template that is `width` cells wide and one row high; its self href carries version
     * 1.
     */
    private static String template(String name, int width) {
        return "{'entityName': '" + name + "', 'version': '1', 'width': " + width + ", 'height': 1, 'blueprint': 'image-top',"
                + " '_links': {'self': {'href': '/publication/P/cardTemplate/" + name + ";version=1'}}}";
    }

    /**
     * An article that names its card template by entityName; sortValue gives its place among the
     * elements.
     */
    private static String article(String name, String sortValue, String template) {
        return "{'entityType': 'article', 'entityName': '" + name + "', 'version': '1', 'title': '" + name + "',"
                + " 'sortValue': '" + sortValue + "', '_links': {'self': {'href': '/publication/P/article/" + name + ";version=1'},"
                + " 'cardTemplate': {'href': '/publication/P/cardTemplate/" + template + "', 'entityName': '" + template + "'}}}";
    }

    /** A home collection of four articles in a three-column layout. */
    static CollectionDescriptor home(EntityDeliveryServiceParser parser) throws Exception {
        // The layout has three cells per line, with templates wide (2 cells), small (1 cell) and
        // row (-1, which takes a whole line, as the expected matrix shows).
        String json = "{'entityName': 'home', 'entityId': 'urn:P:collection:home', 'version': '1',"
                + "'_links': {'self': {'href': '/publication/P/collection/home;version=1'}},"
                + "'layout': {'entityName': 'grid', 'version': '1', 'cellsPerLine': 3,"
                + "  '_links': {'self': {'href': '/publication/P/layout/grid;version=1'}},"
                + "  'cardTemplates': [" + template("wide", 2) + ", " + template("small", 1) + ", " + template("row", -1) + "]},"
                + "'elements': {'totalNumberOfItems': 4, 'elements': [" + article("a1", "0001", "wide") + ", "
                + article("a2", "0002", "small") + ", " + article("a3", "0003", "row") + ", "
                + article("a4", "0004", "small") + "]}}";
        // The JSON is written with single quotes and converted to double quotes here; this works
        // only because none of the inserted values contains an apostrophe.
        return parser.parseCollection(
                new ByteArrayInputStream(json.replace('\'', '"').getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void cardsAreLaidOutByTheirTemplateSizes() throws Exception {
        CollectionDescriptor descriptor = home(_graph.graph.get(EntityDeliveryServiceParser.class));

        CardMatrix matrix = _graph.entityFactory().getOrCreateCollection(descriptor).getMatrix();

        assertEquals(4, matrix.getCount());
        assertEquals(3, matrix.getHeight());
        String[][] expected = {{"a1", "a1", "a2"}, {"a3", "a3", "a3"}, {"a4", null, null}};
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                Card card = matrix.get(row, column);
                assertEquals("cell " + row + "," + column, expected[row][column],
                        card == null ? null : card.getContentElement().getName());
            }
        }
        // A card that spans cells is one object in each of them, and get(0) is the first card by
        // index.
        assertSame(matrix.get(0, 1), matrix.get(0));
        // Cell (1,2) belongs to a3, the third card, index 2.
        assertEquals(2, matrix.getCardIndex(matrix.get(1, 2)));
        assertEquals(2, matrix.get(0, 2).getLocation().column);
    }
}
