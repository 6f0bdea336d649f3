/*
 * Decides how article content is opened, whether it must be refreshed first, and where a saved
 * scroll position lands in pixels. Folder classification reads manifest file names at the top
 * level and one level down. The HTML checks and the URI builder look at the same kinds of content:
 * PhoneGap-served articles, HTML-index manifests and single HTML tiles. The refresh checks combine
 * shell state with entitlement state read against current connectivity, and one of them may start
 * an entitlement refresh on the background executor.
 */
package com.bosch.kitchenexperience.droid.collectionview.controller;

import android.graphics.Rect;
import android.net.Uri;

import com.bosch.kitchenexperience.droid.articlemodel.HtmlAsset;
import com.bosch.kitchenexperience.droid.articlemodel.LayoutType;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.model.ArticleScrollPosition;
import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.ContentElement;
import com.bosch.kitchenexperience.droid.model.DynamicContent;
import com.bosch.kitchenexperience.droid.model.Tile;
import com.bosch.kitchenexperience.droid.model.enums.AccessState;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.model.vo.DynamicContentManifestDescriptor;
import com.bosch.kitchenexperience.droid.utils.NetworkUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ArticleViewUtils
{
  /**
   * Read only for online state in the entitlement checks; it is filled by the inject adapter after
   * construction, not by the constructor.
   */
  @Inject
  NetworkUtils _networkUtils;
  @Inject
  BackgroundExecutor _executor;

  @Inject
  public ArticleViewUtils()
  {
  }

  /**
   * Only the folder and its direct subfolders are inspected, with case-insensitive names. A null
   * listFiles result, for example when the folder is not a directory, gives NONE. Example:
   * Folio.xml plus a subfolder holding Folio.xml is ARTICLE_COLLECTION, while Folio.xml alone is
   * FOLIO_ARTICLE.
   */
  public DirectoryType getSideloadedDirectoryType(File folder)
  {
    DirectoryType type = DirectoryType.NONE;

    boolean containsJuptierManifest = false;
    boolean containsFolioManifest = false;
    boolean containsSubFolioManifest = false;
    boolean containsSubJupiterManifest = false;

    File[] subFilesArray = folder.listFiles();

    if (subFilesArray != null)
    {
      for (File subFile : subFilesArray)
      {
        if (subFile != null)
        {
          if ("manifest.xml".compareToIgnoreCase(subFile.getName()) == 0)
          {
            containsJuptierManifest = true;
          }
          else if ("Folio.xml".compareToIgnoreCase(subFile.getName()) == 0)
          {
            containsFolioManifest = true;
          }
          else
          {
            // Only subdirectories are searched a level deeper; an entry named manifest.xml or
            // Folio.xml is caught by the checks above and never descended into.
            if (subFile.isDirectory())
            {
              File[] subSubFilesArray = subFile.listFiles();
              if (subSubFilesArray != null)
              {
                for (File subSubFile : subSubFilesArray)
                {
                  if (subSubFile != null)
                  {
                    if (containsSubFolioManifest == false && "Folio.xml".compareToIgnoreCase(subSubFile.getName()) == 0)
                    {
                      containsSubFolioManifest = true;
                    }
                    else if (containsSubJupiterManifest == false && "manifest.xml".compareToIgnoreCase(subSubFile.getName()) == 0)
                    {
                      containsSubJupiterManifest = true;
                    }
                  }
                }
              }
            }
          }
        }
      }
    }

    // The order sets precedence: a top-level manifest.xml wins even when Folio.xml or subfolder
    // manifests are also present.
    if (containsJuptierManifest)
    {
      type = DirectoryType.JUPITER_ARTICLE;
    }
    else if (containsFolioManifest && !containsSubFolioManifest)
    {
      type = DirectoryType.FOLIO_ARTICLE;
    }
    else if (containsSubJupiterManifest || (containsFolioManifest && containsSubFolioManifest))
    {
      type = DirectoryType.ARTICLE_COLLECTION;
    }
    else
    {
      type = DirectoryType.NONE;
    }

    return type;
  }

  public boolean isHtmlArticle(ContentElement<?> contentElement)
  {
    return isJupiterHtmlArticle(contentElement) || isLegacyHtmlArticle(contentElement);
  }

  /**
   * A PhoneGap-served article counts without its manifest being read; any non-Article element
   * gives false.
   */
  public boolean isJupiterHtmlArticle(ContentElement<?> contentElement)
  {
    boolean isJupiterType = false;

    if (contentElement instanceof Article)
    {
      Article article = (Article) contentElement;
      if (article.isServedFromPhoneGap())
      {
        isJupiterType = true;
      }
      else
      {
        DynamicContentManifestDescriptor manifest = article.getManifest();
        isJupiterType = (manifest != null && manifest.isHtmlIndexType());
      }
    }

    return isJupiterType;
  }

  public boolean isLegacyHtmlArticle(ContentElement<?> contentElement)
  {
    boolean isLegacyType = false;

    if (contentElement instanceof Article)
    {
      Article article = (Article) contentElement;
      List<Tile> tiles = article.getTiles();
      // getTiles must return a non-null list, since size() is called on it.
      isLegacyType = (tiles.size() == 1 && tiles.get(0).content instanceof HtmlAsset);
    }

    return isLegacyType;
  }

  /**
   * Returns null when no case applies, such as a non-PhoneGap article with no text/html manifest
   * and more than one tile.
   */
  public Uri getDynamicContentHtmlUri(DynamicContent dynamicContent)
  {
    Uri dynamicContentRootUri = null;

    if (dynamicContent instanceof Article && ((Article) dynamicContent).isServedFromPhoneGap())
    {
      // The href is parsed as given and may be a non-file URI; the other cases build file URIs
      // under getRoot().
      dynamicContentRootUri = Uri.parse(dynamicContent.getContentHref());
    }
    else
    {
      DynamicContentManifestDescriptor manifest = dynamicContent.getManifest();

      // The manifest is checked before the single-tile case, so an article with both resolves to
      // the manifest's indexHRef.
      if (manifest != null && "text/html".equals(manifest.indexType))
      {
        String dynamicContentHref = manifest.indexHRef;
        File dynamicContentRoot = dynamicContent.getRoot();
        File dynamicContentHtmlPath = new File(dynamicContentRoot, dynamicContentHref);
        dynamicContentRootUri = Uri.fromFile(dynamicContentHtmlPath);
      }
      else if (dynamicContent instanceof Article)
      {
        Article article = (Article) dynamicContent;
        List<Tile> tiles = article.getTiles();

        if (tiles.size() == 1 && tiles.get(0).content instanceof HtmlAsset)
        {
          File dynamicContentHtmlPath = new File(dynamicContent.getRoot(), tiles.get(0).content.source);
          dynamicContentRootUri = Uri.fromFile(dynamicContentHtmlPath);
        }
      }
    }

    return dynamicContentRootUri;
  }

  public boolean needsRefresh(ContentElement contentElement)
  {
    return contentElement.isShell() && !contentElement.isSideloaded();
  }

  public boolean needsEntitlementRefresh(ContentElement contentElement)
  {
    boolean needsUpdate = false;

    if (contentElement instanceof Collection)
    {
      Collection collection = (Collection) contentElement;
      boolean isOffline = !_networkUtils.isOnline();

      needsUpdate = !collection.isEntitled(isOffline);
    }
    else if (contentElement instanceof Article)
    {
      Article article = (Article) contentElement;

      // Sideloaded and FREE articles return false without touching the network.
      if (article.isSideloaded())
      {
        needsUpdate = false;
      }
      else if (article.getAccessState() == AccessState.FREE)
      {
        needsUpdate = false;
      }
      else
      {
        boolean isOffline = !_networkUtils.isOnline();
        needsUpdate = !article.isEntitled(isOffline);
      }
    }
    else
    {
      // Null also lands here, because instanceof fails for null.
      throw new IllegalArgumentException("Unexpected ContentElement " + contentElement);
    }

    return needsUpdate;
  }

  /**
   * Returns true only when the collection lacks an entitlement and the article is not FREE. For a
   * FREE article the refresh is queued on the executor and false comes back at once; collection is
   * final because the Runnable captures it.
   */
  public boolean needsSynchronousEntitlementRefresh(final Collection collection, Article article)
  {
    boolean needsSynchronousRefresh = false;

    if (!collection.hasEntitlement())
    {
      // free articles don't need collection entitlements, so refresh them in the background
      if (article.getAccessState() == AccessState.FREE)
      {
        DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Asynchronously updating collection entitlements for %s", collection.getId());
        _executor.execute(new Runnable()
        {
          @Override
          public void run()
          {
            collection.refreshEntitlements();
          }

        });
      }
      else
      {
        needsSynchronousRefresh = true;
      }
    }

    return needsSynchronousRefresh;
  }

  public boolean needsUpdateOperation(Article article, Collection collection)
  {
    // Short-circuit order matters: the synchronous check, which may queue a background refresh,
    // runs only when needsRefresh is false, and needsEntitlementRefresh runs only when that check
    // returned true.
    return needsRefresh(article) || (needsSynchronousEntitlementRefresh(collection, article) && needsEntitlementRefresh(article));
  }

  /**
   * Returns 0 when either argument is null, there is no scroll position or there are no tiles. The
   * position is cast to ArticleScrollPosition, so any other ScrollPosition type throws
   * ClassCastException.
   */
  public int calculateArticleOffset(CollectionElement collectionElement, Article article, int pageGap)
  {
    int articleOffset = 0;

    if (collectionElement != null && article != null)
    {
      ArticleScrollPosition scrollPosition = (ArticleScrollPosition) collectionElement.getScrollPosition();
      List<Tile> tiles = article.getTiles();
      if (scrollPosition != null && !tiles.isEmpty())
      {
        boolean isLandscape = article.getLayoutPolicy() == LayoutType.HORIZONTAL;

        // Without this option the stored pixel offset is returned unchanged; with it the offset is
        // rebuilt from a tile index and a fraction of that tile.
        if (scrollPosition.getOptions() == ArticleScrollPosition.ScrollPositionOptions.FORCE_RECALCULATE_PIXELOFFSET)
        {
          double fractionOffset = scrollPosition.getFractionOffset();
          int tileIndex = 0;

          if (scrollPosition.isPercentage())
          {
            int articleSize = 0;
            for (Tile tile : tiles)
            {
              articleSize += isLandscape ? tile.bounds.width() : tile.bounds.height();
            }

            // Example: portrait tiles of height 1000, 1000 and 500 at 60 percent give articleSize
            // 2500 and absoluteOffset 1500. The first tile leaves 500, so tileIndex becomes 1; the
            // second leaves -500, so fractionOffset becomes 500 / 1000 = 0.5.
            double absoluteOffset = fractionOffset / 100d * articleSize;
            for (Tile tile : tiles)
            {
              int tileSize = isLandscape ? tile.bounds.width() : tile.bounds.height();
              double remaining = absoluteOffset - tileSize;

              if (remaining <= 0)
              {
                fractionOffset = absoluteOffset / (double) tileSize;
                break;
              }

              absoluteOffset = remaining;
              tileIndex++;
            }
          }
          else
          {
            tileIndex = scrollPosition.getFocusIndex();
          }

          // A percentage past the total leaves tileIndex equal to tiles.size(). That case and a
          // focus index of -1 both map to the start of the last tile, and other negative indexes
          // map to the start of the first tile.
          if (tileIndex == -1 || tileIndex >= tiles.size())
          {
            tileIndex = tiles.size() - 1;
            fractionOffset = 0;
          }
          else if (tileIndex < 0)
          {
            tileIndex = 0;
            fractionOffset = 0;
          }

          Rect bounds = tiles.get(tileIndex).bounds;
          if (isLandscape)
          {
            articleOffset = bounds.left + (int) Math.round(bounds.width() * fractionOffset);
          }
          else
          {
            // Landscape adds no gap, while portrait adds (tileIndex - 1) * pageGap. In the example
            // above, tileIndex 1 gives bounds.top + round(1000 * 0.5) = top + 500 with no gap
            // term.
            articleOffset = bounds.top + (int) Math.round(bounds.height() * fractionOffset) + (tileIndex - 1) * pageGap;
          }
        }

        else
        {
          articleOffset = scrollPosition.getPixelOffset();
        }
      }
    }

    return articleOffset;
  }

  /**
   * Result of getSideloadedDirectoryType; NONE means no recognised manifest layout was found.
   */
  public enum DirectoryType
  {
    ARTICLE_COLLECTION,
    FOLIO_ARTICLE,
    JUPITER_ARTICLE,
    NONE
  }
}
