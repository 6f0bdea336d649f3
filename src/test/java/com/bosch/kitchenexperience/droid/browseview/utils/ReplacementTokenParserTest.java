/*
 * Checks that parseTokenString fills {{token}} placeholders in a string with a Collection's
 * metadata, built from a descriptor with a given version. Spaces inside the braces are allowed,
 * keywords are joined with a comma and a space, an unknown token comes out empty, and the version
 * comes out as a whole number.
 */
package com.bosch.kitchenexperience.droid.browseview.utils;

import static org.junit.Assert.assertEquals;

import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.vo.CollectionDescriptor;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReplacementTokenParserTest {

    private static Collection collection(String version) {
        CollectionDescriptor descriptor = new CollectionDescriptor();
        descriptor.selfHref = "/publication/p/collection/soups;version=" + version;
        descriptor.title = "Soups";
        descriptor.author = "Anna";
        descriptor.version = version;
        descriptor.keywords = new ArrayList<String>(Arrays.asList("warm", "quick"));
        return new Collection(descriptor);
    }

    @Test
    public void tokensAreReplacedWithTheContentsMetadata() {
        // {{department}} has no value in this collection, so it is replaced with nothing and the
        // result ends at the closing bracket.
        String text = ReplacementTokenParser.parseTokenString("{{title}} by {{ author }} ({{keywords}}){{department}}",
                collection("3"), RuntimeEnvironment.getApplication());

        assertEquals("Soups by Anna (warm, quick)", text);
    }

    @Test
    public void versionComesOutAsAnInteger() {
        // The card view parses this with Integer.parseInt when ShowBrowseEntityVersion is on.
        assertEquals("12", ReplacementTokenParser.parseTokenString("{{version}}", collection(" 12 "),
                RuntimeEnvironment.getApplication()));
        // A version that isn't a number comes out as 0.
        assertEquals("0", ReplacementTokenParser.parseTokenString("{{version}}", collection("draft"),
                RuntimeEnvironment.getApplication()));
    }
}
