/*
 * Turns the shared resources listed in a dynamic content's manifest descriptor into persisted
 * SharedResource entities and join rows that link them to the content. doWork takes the descriptor
 * cached on the content or reads manifest.json from the content root. For each resource it first
 * reuses an existing join matched by symbolic link path, and skips a linked resource that needs no
 * update or can't be updated offline. Otherwise it fetches the resource's delivery metadata and,
 * when a latest link exists, that version's headers through EntitlementHelper. It then writes the
 * entity and any new join under a lock chosen by content type, and finally caches the descriptor
 * and refreshes purge blockers.
 */
package com.bosch.kitchenexperience.droid.operation.download;

import com.bosch.kitchenexperience.droid.ViewerExceptionCode;
import com.bosch.kitchenexperience.droid.articlemodel.parser.ManifestJsonReader;
import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.entitlement.EntitlementHelper;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.model.DynamicBanner;
import com.bosch.kitchenexperience.droid.model.DynamicContent;
import com.bosch.kitchenexperience.droid.model.SharedResource;
import com.bosch.kitchenexperience.droid.model.factory.EntityFactory;
import com.bosch.kitchenexperience.droid.model.joins.ArticleSharedResource;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.model.joins.DynamicBannerSharedResource;
import com.bosch.kitchenexperience.droid.model.joins.DynamicContentSharedResource;
import com.bosch.kitchenexperience.droid.model.joins.UnversionedReference;
import com.bosch.kitchenexperience.droid.model.vo.LinkDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.ManifestJsonDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.Resource;
import com.bosch.kitchenexperience.droid.model.vo.SharedResourceDescriptor;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.OperationProgress;
import com.bosch.kitchenexperience.droid.operation.exceptions.DistributionException;
import com.bosch.kitchenexperience.droid.operation.purge.PurgeManager;
import com.bosch.kitchenexperience.droid.utils.FileUtils;
import com.bosch.kitchenexperience.droid.utils.NetworkUtils;
import com.bosch.kitchenexperience.droid.utils.SharedResourceUtils;
import com.bosch.kitchenexperience.droid.utils.factories.StreamFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

import okhttp3.ResponseBody;

/**
 * Used to parse the shared resources listed in the manifest.json. It
 * determines if the shared resource is new or updated and persists the
 * information. Note that only the json meta-data is persisted.
 *
 */
public class ManifestJsonParseOperation extends Operation<OperationProgress>
{
	private final DynamicContent _dynamicContent;
	private final CollectionElement _collectionElement;
	private final FileUtils _fileUtils;
	private final StreamFactory _streamFactory;
	private final ManifestJsonReader _manifestJsonReader;

	/**
	 * Only the per-run inputs are set here; the injected services are filled in by the members
	 * adapter after construction, and doWork relies on them.
	 */
	public ManifestJsonParseOperation(CollectionElement collectionElement, DynamicContent dynamicContent, FileUtils fileUtils, StreamFactory streamFactory, ManifestJsonReader manifestJsonReader)
	{
		super(false);
		_collectionElement = collectionElement;
		_dynamicContent = dynamicContent;
		_fileUtils = fileUtils;
		_streamFactory = streamFactory;
		_manifestJsonReader = manifestJsonReader;
	}

	@Override
	public void doWork() throws Throwable
	{
		// The absolute root path serves as both the log identifier and the folder where
		// manifest.json is read from.
		final String dynamicContentLocalStorageId = _dynamicContent.getRoot().getAbsolutePath();
		DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning manifest json parse for dynamicContent %s at path %s", _dynamicContent.getId(), dynamicContentLocalStorageId);

		ManifestJsonDescriptor manifestJsonDescriptor;
		// A descriptor already on the content skips the file read; the check at the end stores a
		// freshly read descriptor only in this else case.
		if (_dynamicContent.getManifestJson() != null)
		{
			manifestJsonDescriptor = _dynamicContent.getManifestJson();
		}
		else
		{
			final File file = _fileUtils.createFile(dynamicContentLocalStorageId + File.separatorChar + "manifest.json");
			final InputStream isManifestJson = _streamFactory.createFileInputStream(file);

			manifestJsonDescriptor = _manifestJsonReader.readManifestJson(isManifestJson);
		}

		// Connectivity is sampled once, so every resource in this run is judged by the same online
		// value.
		final boolean online = _networkUtils.isOnline();

		// Joins already stored for this content; they are matched first by symbolic link path and
		// later, inside the lock, by shared resource entity id.
		List<DynamicContentSharedResource> linkedSharedResources = _dynamicContent.getSharedResources();

		for (Resource sharedResource : manifestJsonDescriptor.sharedResources)
		{
			// not currently linked to a SharedResource
			if (!manifestJsonDescriptor.sharedResourcesMap.containsKey(sharedResource))
			{
				// The link path derived from the resource is compared with File.equals; the first
				// join with the same path is recorded in the map, so the resource counts as
				// already linked below.
				File symbolicLinkFrom = _sharedResourceUtils.createSymbolicLinkFrom(sharedResource);
				for (DynamicContentSharedResource linkedSharedResource : linkedSharedResources)
				{
					if (symbolicLinkFrom.equals(linkedSharedResource.getSymbolicLinkFrom()))
					{
						manifestJsonDescriptor.sharedResourcesMap.put(sharedResource, linkedSharedResource);
						break;
					}
				}
			}

			// an already linked resource is only updated when auto update is requested and we're online
			UnversionedReference<SharedResource> innerReference = null;
			// A null innerReference means the resource has no join yet; such resources are always
			// fetched, even offline, because the skip checks below apply only to linked ones.
			if (manifestJsonDescriptor.sharedResourcesMap.containsKey(sharedResource))
			{
				innerReference = manifestJsonDescriptor.sharedResourcesMap.get(sharedResource).getSharedResource();
			}
			if (innerReference != null)
			{
				// A linked resource is skipped unless its reference asks for an auto update, and
				// also skipped when offline so the cached version stays in use.
				if (!innerReference.shouldTryAutoUpdate())
				{
					DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Shared resource does not need an update: %s", innerReference.getEntityId());
					continue;
				}
				else if (!online)
				{
					DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Shared resource needs to be updated. However, we're not online and will use the cached version. %s", innerReference.getEntityId());
					continue;
				}

				DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "We're online and the shared resource needs updating. Attempting update. %s", innerReference.getEntityId());
			}

			// A failed request on this first call throws after the else branch and ends the whole
			// loop, so later resources in the manifest are not processed in this run.
			final String url = _settingsService.createDeliveryUrl(sharedResource.href);

			final EntitlementHelper.TokenResponse tokenResponse = _entitlementHelper.performBasicHttpRequest(url, _dynamicContent, _collectionElement.getCollection());

			// The body is taken before the try so the finally block closes it on success and on
			// every throwing path.
			final ResponseBody body = tokenResponse.response.body();
			try
			{
				if (tokenResponse.response.isSuccessful())
				{
					final SharedResourceDescriptor sharedResourceDescriptor = new SharedResourceDescriptor();

					// The response is parsed as a JSON object: its href becomes self, and the
					// latest field, when present, names the newest version.
					JsonNode node = new ObjectMapper().readTree(body.byteStream());
					String self = node.get("href").asText();
					node = node.get("latest");
					String latest = null == node ? null : node.asText();
					// Without a latest link, self is used as both the self href and the entity id,
					// lastModified gets the placeholder "unknown", and no links map is created.
					if (null == latest)
					{
						// content that has never been updated has no latest link
						DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Symlink file was missing the latest link. This can happen for content that has never been updated. %s", self);
						sharedResourceDescriptor.selfHref = self;
						sharedResourceDescriptor.entityId = self;
						sharedResourceDescriptor.lastModified = "unknown";
					}
					else
					{
						// The latest href becomes the entity id and is stored under the
						// "latestVersion" key so it can be copied into the entity further down.
						sharedResourceDescriptor.entityId = latest;
						sharedResourceDescriptor.links = new HashMap<String, LinkDescriptor>();
						LinkDescriptor linkDescriptor = new LinkDescriptor();
						linkDescriptor.href = latest;
						linkDescriptor.name = "latest";
						sharedResourceDescriptor.links.put("latestVersion", linkDescriptor);

						// A second request to the latest version is made only for its response
						// headers; its body is never read.
						final EntitlementHelper.TokenResponse tokenResponseToLatestVersion = _entitlementHelper.performBasicHttpRequest(_settingsService.createDeliveryUrl(latest), _dynamicContent, _collectionElement.getCollection());

						try
						{
							if (tokenResponseToLatestVersion.response.isSuccessful())
							{
								sharedResourceDescriptor.lastModified = tokenResponseToLatestVersion.response.header("Last-Modified", null);
								String link = tokenResponseToLatestVersion.response.header("Link", null);
								// The self href is the text between the leading '<' and
								// "manifest.json": for Link "</x/y/manifest.json>; rel=\"self\"",
								// pos is 6 and substring(1, 6) gives "/x/y/".
								int pos = link.lastIndexOf("manifest.json");
								/*
								 * response looks like: Link: </path of
								 * content/manifest.json>; rel="self";
								 */
								sharedResourceDescriptor.selfHref = link.substring(1, pos);
								DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Shared resource lastModified:%s, href:%s, latest:%s, Link:%s, selfHref:%s", sharedResourceDescriptor.lastModified, self, latest, link, sharedResourceDescriptor.selfHref);
							}
							else
							{
								// A failed latest-version request aborts the run as well; the
								// finally block below still closes its body.
								throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Invalid response", null, tokenResponseToLatestVersion.requestUrl, tokenResponseToLatestVersion.response.code());
							}
						}
						finally
						{
							final ResponseBody bodyToLatest = tokenResponseToLatestVersion.response.body();
							if (bodyToLatest != null)
							{
								bodyToLatest.close();
							}
						}
					}

					// Link all SharedResources/joins to the given content.
					sharedResourceDescriptor.publicationId = _dynamicContent.getPublication().getEntityId();

					// The returned entity may already exist, so its stored values are compared
					// with the fresh descriptor rather than overwritten blindly.
					final SharedResource sharedResource2 = _entityFactory.getOrCreateSharedResource(sharedResourceDescriptor);
					// check if last modified changed
					String sharedResourceLastModified = sharedResource2.getLastModified();
					// lastModified is replaced when none is stored or it differs from the header
					// value, including the "unknown" placeholder.
					if (sharedResourceLastModified == null || !sharedResourceLastModified.equals(sharedResourceDescriptor.lastModified))
					{
						sharedResource2.setLastModified(sharedResourceDescriptor.lastModified);
					}

					String latestVersionHref = sharedResource2.getLatestVersionHref();
					// A stored latest version href is kept as is; one is copied from the
					// descriptor only when the entity has none and the descriptor carries a
					// latestVersion link.
					if (latestVersionHref == null && sharedResourceDescriptor.links != null && sharedResourceDescriptor.links.containsKey("latestVersion"))
					{
						latestVersionHref = sharedResourceDescriptor.links.get("latestVersion").href;
						sharedResource2.setLatestVersionHref(latestVersionHref);
					}

					sharedResource2.persist();

					// For an already linked resource, the reference is pointed at the new entity
					// and its auto-update flag is cleared, so a later run skips it at the
					// auto-update check until the flag is set again.
					if (innerReference != null)
					{
						innerReference.setLatest(sharedResource2);
						innerReference.setTryAutoUpdate(false);
						innerReference.persist();
					}

					// Articles and DynamicBanners use separate locks for their join tables; any
					// other content type throws here, after the SharedResource entity has already
					// been persisted.
					final Object lock;
					if (_dynamicContent instanceof Article)
					{
						lock = ArticleSharedResource.DATABASE_LOCK;
					}
					else if (_dynamicContent instanceof DynamicBanner)
					{
						lock = DynamicBannerSharedResource.DATABASE_LOCK;
					}
					else
					{
						throw new IllegalArgumentException("Unsupported content type: " + _dynamicContent.getClass().getSimpleName());
					}
					synchronized (lock)
					{
						// need to perform DB writes in lock block
						for (DynamicContentSharedResource linkedSharedResource : linkedSharedResources)
						{
							// A join whose shared resource has the same entity id is recorded;
							// there is no break, so with several matches the last one stays in the
							// map.
							if (sharedResource2.getEntityId().equals(linkedSharedResource.getSharedResource().getEntityId()))
							{
								manifestJsonDescriptor.sharedResourcesMap.put(sharedResource, linkedSharedResource);
							}
						}
						// A new join is created only when neither the path match nor the entity id
						// match found one.
						if (!manifestJsonDescriptor.sharedResourcesMap.containsKey(sharedResource))
						{
							// A resource that was never linked gets a reference keyed by the new
							// entity's id, which is then pointed at that entity.
							if (innerReference == null)
							{
								innerReference = _entityFactory.getOrCreateUnversionedReference(sharedResource2.getEntityId(), sharedResource2);
								innerReference.setLatest(sharedResource2);
							}

							final DynamicContentSharedResource joinTableEntity;
							if (_dynamicContent instanceof Article)
							{
								Article article = (Article) _dynamicContent;
								joinTableEntity = _entityFactory.createArticleSharedResource(article, sharedResource, innerReference);
							}
							else if (_dynamicContent instanceof DynamicBanner)
							{
								DynamicBanner dynamicBanner = (DynamicBanner) _dynamicContent;
								joinTableEntity = _entityFactory.createDynamicBannerSharedResource(dynamicBanner, sharedResource, innerReference);
							}
							else
							{
								throw new IllegalArgumentException("Unsupported content type: " + _dynamicContent.getClass().getSimpleName());
							}
							// The join is persisted and recorded in the map so the resource counts
							// as linked for the rest of this run.
							joinTableEntity.persist();
							manifestJsonDescriptor.sharedResourcesMap.put(sharedResource, joinTableEntity);
						}
					}
				}
				else
				{
					throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Invalid response", null, tokenResponse.requestUrl, tokenResponse.response.code());
				}
			}
			finally
			{
				if (body != null)
				{
					body.close();
				}
			}
		}

		// Only a descriptor read from the file is stored, so a descriptor that was already cached
		// is not replaced.
		if (_dynamicContent.getManifestJson() == null)
		{
			_dynamicContent.setManifestJson(manifestJsonDescriptor);
		}
		// Purge blockers are refreshed only after every resource has been handled, since any
		// thrown error skips this call.
		_purgeManager.updateSharedResourcePurgeBlockers(_dynamicContent);
		DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Completed manifest json parse for dynamicContent %s at path %s", _dynamicContent.getId(), dynamicContentLocalStorageId);
	}

	@Override
	public String getThreadDescription()
	{
		// The content id labels the thread that runs this operation.
		return _dynamicContent.getId();
	}

	/**
	 * Set by the generated members adapter after construction; null until then.
	 */
	@Inject
	SettingsService _settingsService;
	@Inject
	EntityFactory _entityFactory;
	@Inject
	PurgeManager _purgeManager;
	@Inject
	SharedResourceUtils _sharedResourceUtils;
	@Inject
	NetworkUtils _networkUtils;
	@Inject
	EntitlementHelper _entitlementHelper;
}
