/*
 * Fills article and collection descriptors by hand, has EntityFactory make the entities, persists
 * them and queries them through their static DAOs. While the object cache holds an entity, a query
 * returns that same instance. After cache().clearAll() the row is read from the database into a
 * new object whose fields are restored and which the cache has post-constructed, and later queries
 * return that new object. Every test runs on its own ModelTestGraph, which is closed afterwards.
 */
package com.bosch.kitchenexperience.droid.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.bosch.kitchenexperience.droid.model.enums.AccessState;
import com.bosch.kitchenexperience.droid.model.factory.EntityFactory;
import com.bosch.kitchenexperience.droid.model.vo.ArticleDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.CollectionDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.LinkDescriptor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;

/**
 * Entities made by EntityFactory, persisted and read back through their DAOs: the DAO's object
 * cache hands back the live instance, and a row loaded from the database under its typed id is
 * injected and post-constructed by the cache.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ModelPersistenceTest {

    private ModelTestGraph _graph;
    private EntityFactory _entityFactory;

    @Before
    public void setUp() throws Exception {
        _graph = new ModelTestGraph();
        _entityFactory = _graph.entityFactory();
    }

    @After
    public void tearDown() throws Exception {
        _graph.close();
    }

    /**
     * Builds a link that has only an href, the only part these entities read back.
     */
    private static LinkDescriptor link(String href) {
        LinkDescriptor link = new LinkDescriptor();
        link.href = href;
        return link;
    }

    @Test
    public void articleIsReadBackUnderItsTypedId() throws Exception {
        ArticleDescriptor descriptor = new ArticleDescriptor();
        // The self href becomes the key: the id is the type name, "::::" and this href, so a1 at
        // version 2 is stored as "Article::::/publication/P/article/a1;version=2".
        descriptor.selfHref = "/publication/P/article/a1;version=2";
        descriptor.entityId = "urn:P:article:a1";
        descriptor.name = "a1";
        descriptor.version = "2";
        descriptor.publicationId = "P";
        descriptor.isShell = false;
        descriptor.title = "Ovens";
        // The access state is given as a string and comes back as AccessState.METERED after the
        // reload.
        descriptor.accessState = "metered";
        descriptor.hideFromBrowsePage = true;
        descriptor.links = new HashMap<String, LinkDescriptor>();
        // The manifest and productIds hrefs are read back by the key each is stored under in the
        // links map.
        descriptor.links.put("articleFolio", link("/content/a1/manifest.xml"));
        descriptor.links.put("productIds", link("/publication/P/article/a1/productIds"));

        Article article = _entityFactory.getOrCreateArticle(descriptor);
        article.persist();
        String id = "Article::::/publication/P/article/a1;version=2";
        assertEquals(id, article.getId());
        // Before the cache is cleared, the DAO answers with the live instance rather than a copy
        // from the database.
        assertSame(article, Article.getDao().queryForId(id));

        // Dropping every cached instance makes the next query build the article from its database
        // row.
        _graph.cache().clearAll();
        Article loaded = Article.getDao().queryForId(id);

        assertNotSame(article, loaded);
        assertEquals("urn:P:article:a1", loaded.getEntityId());
        assertEquals("Ovens", loaded.getTitle());
        assertEquals(AccessState.METERED, loaded.getAccessState());
        assertTrue(loaded.hideFromBrowsePage());
        assertEquals("/content/a1/manifest.xml", loaded.getManifestHref());
        assertEquals("/publication/P/article/a1/productIds", loaded.getProductIdsHref());
        // A row read from the database gets its changed signal only through the cache's
        // post-construction, so a null here means that step was skipped.
        assertNotNull("the cache post-constructs loaded rows", loaded.getChangedSignal());
        // The loaded object is now the cached one, so a second query returns it.
        assertSame(loaded, Article.getDao().queryForId(id));
    }

    @Test
    public void collectionIsReadBackUnderItsTypedId() throws Exception {
        CollectionDescriptor descriptor = new CollectionDescriptor();
        descriptor.selfHref = "/publication/P/collection/home;version=3";
        descriptor.entityId = "urn:P:collection:home";
        descriptor.name = "home";
        descriptor.version = "3";
        descriptor.publicationId = "P";
        descriptor.isShell = false;
        descriptor.title = "Home";
        descriptor.links = new HashMap<String, LinkDescriptor>();
        descriptor.links.put("findElement", link("/publication/P/collection/home/find?{entityType}&{entityName}"));

        Collection collection = _entityFactory.getOrCreateCollection(descriptor);
        collection.persist();
        // Collections follow the same scheme: the Collection type name, "::::" and the self href.
        String id = "Collection::::/publication/P/collection/home;version=3";
        assertEquals(id, collection.getId());
        assertSame(collection, Collection.getDao().queryForId(id));

        _graph.cache().clearAll();
        Collection loaded = Collection.getDao().queryForId(id);

        assertNotSame(collection, loaded);
        assertEquals("home", loaded.getName());
        assertEquals("Home", loaded.getTitle());
        assertEquals("3", loaded.getVersion());
        assertNotNull("the cache post-constructs loaded rows", loaded.getChangedSignal());
        assertSame(loaded, Collection.getDao().queryForId(id));
    }
}
