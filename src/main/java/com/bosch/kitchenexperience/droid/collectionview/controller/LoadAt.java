package com.bosch.kitchenexperience.droid.collectionview.controller;

import com.bosch.kitchenexperience.droid.collectionview.CollectionContext;
import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.Publication;
import com.bosch.kitchenexperience.droid.model.vo.ArticleDescriptor;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 
 * Options for calling CollectionHostActivity via intents.
 *
 */
public class LoadAt implements Serializable
{
	/**
	 * The different type of actions expected from loading this activity
	 */
	public static enum Type
	{
		/**
		 * When loading from a target, should find the current top level content
		 * from the target publication id and open there.
		 */
		LOAD_VIA_TOP_LEVEL_CONTENT,
		/**
		 * When loading from a target, should find the element from the
		 * targetCollectionId of the targetElementId. Returns proper top level
		 * element. This does indirect lookup which is slower than
		 * LOAD_VIA_ELEMENT_ID_DIRECT.
		 */
		LOAD_VIA_ELEMENT_ID_INDIRECT,
		/**
		 * When loading from a target, should use the _topLevelCollectionElementId
		 * to find the element, then follow elementId from there.
		 */
		LOAD_VIA_ELEMENT_ID_DIRECT,
		/**
		 * When loading from a target, should find the targetable descendant of the
		 * top level element with targetCollectionId and elementId. Note this does
		 * a deep search of the children.
		 */
		LOAD_VIA_FIND_ELEMENT,
		/**
		 * When loading from a deeplink target whose publication can't be found
		 * locally, load the artifact from the uri.
		 */
		LOAD_VIA_GET_ENTITY,		
		/**
		 * Load content that has an alternative location on the local clients
		 * cache such as side loading. So instead of using target publication
		 * id's or article id's, the local client has that content and knows where
		 * it has it.
		 */
		LOAD_VIA_LOCAL_CACHE,
                /**
                 * Sideload content from some relative paths to the asset dir 
                 */
                LOAD_VIA_SIDELOADING,		
                /**
                 * Load content from arbitrary phone gap server
                 */
                LOAD_VIA_PHONEGAP_SERVER,
                /**
                 * Perform a search
                 */
                LOAD_VIA_SEARCH,
                /**
                 * Search result exists
                 */
                LOAD_VIA_SEARCH_RESULT
	}
	
	/**
	 * These are the special types of targets.
	 */
	public static enum TargetType
	{
		VIEW("view"), 
		ARTICLE("article");
		
		public final String name;
		
		 TargetType(String name)
		{
		 	this.name = name;
		}
	}
	
	/**
	 * The interface for targets of links such as used in the Mobile App api
	 */
	public static class Target implements Serializable 
	{
		/**
		 * Fields are public and mutable, so a target can change after construction.
		 */
		public TargetType type;
		public String name;
		
		public Target(TargetType targetType, String targetName)
		{
			type = targetType;
			name = targetName;
		}
		
		@Override
		public String toString()
		{
			return "[ " + getClass().getSimpleName() + ":" + this.hashCode() + " type=" + type + ", name=" + name + " ]";
		}
		
	}

	/**
	 * Load parameters that relate to the view target.
	 */
	public static class CollectionTarget extends Target
	{
		public Collection.OpenTo openTo;
		
		/**
		 * Package-private constructors limit creation to this package.
		 */
		CollectionTarget(String targetName, Collection.OpenTo collectionOpenTo)
		{
			super(TargetType.VIEW, targetName);
			openTo = collectionOpenTo;
		}
		
	}

	/**
	 * Load parameters that relate to the article target.
	 */
	public static class ArticleTarget extends Target
	{
		public String fragment;
		
		ArticleTarget (String targetName, String articleFragment)
		{
			super(TargetType.ARTICLE, targetName);
			fragment = articleFragment;
		}
		
	}

	private final Type _type;
	/**
	 * Not final because setCollectionElementId updates it after construction. The list, search and
	 * phonegap constructors store -1, meaning no element.
	 */
	private Integer _collectionElementId;
	
	private final CollectionTarget _parentTarget;
	private final Target _childTarget;
	
	private final String _publicationId;
	
	private final Integer _topLevelCollectionElementId;
	private final String _topLevelCollectionId;
	
	private final ArrayList<String> _sideloadDirs;
	
	private final ArrayList<ArticleDescriptor> _articleDescriptors;
	private final String _phonegapServer;
	
	private final String _searchString;
	
	/**
	 * A null context leaves publication and top-level ids null.
	 */
	public LoadAt(Type type, Integer collectionElementId)
	{
		this(type, collectionElementId, null, null, null);
	}
	
	public LoadAt(Type type, ArrayList<String> sideloadDirs)
	{
		_type = type;
		_collectionElementId = -1;
		_parentTarget = null;
		_childTarget  = null;
		_publicationId = null;
		_topLevelCollectionElementId = null;
		_topLevelCollectionId = null;
		_sideloadDirs = sideloadDirs;
		_searchString = null;
		_articleDescriptors = null;
		_phonegapServer = null;
	}
	
	public LoadAt(Type type, String phonegapServer, ArrayList<ArticleDescriptor> articleDescriptors)
	{
		_type = type;
		_collectionElementId = -1;
		_parentTarget = null;
		_childTarget  = null;
		_publicationId = null;
		_topLevelCollectionElementId = null;
		_topLevelCollectionId = null;
		_sideloadDirs = null;
		_searchString = null;
		_phonegapServer = phonegapServer;
		_articleDescriptors = articleDescriptors;
	}
	
	public LoadAt(Type type, String searchString, Target childTarget)
	{
		_type = type;
		_collectionElementId = -1;
		_parentTarget = null;
		_childTarget  = childTarget;
		_publicationId = null;
		_topLevelCollectionElementId = null;
		_topLevelCollectionId = null;
		_sideloadDirs = null;
		_searchString = searchString;
		_articleDescriptors = null;
		_phonegapServer = null;
	}
	

        public LoadAt(Type type, Integer collectionElementId, CollectionContext context)
	{
		this(type, collectionElementId, null, null, context);
	}

	/**
	 * @param type Specifies a type to identify functional approach to
	 * loading the supplied collection element id.
	 */
	public LoadAt(Type type, Integer collectionElementId,
			CollectionTarget parentTarget, Target childTarget, CollectionContext context)
	{
		_type = type;
		_collectionElementId = collectionElementId;
		_parentTarget = parentTarget;
		_childTarget = childTarget;

		// With a context, the current publication must be a Publication, or a ClassCastException
		// is thrown. The drawer element and collection are dereferenced without checks.
		_publicationId = context != null ? context.getPublication().getCurrent().getId() : null;
		_topLevelCollectionElementId = context != null ? Integer.valueOf(context.getDrawerCollectionElement().getId()) : null;
		_topLevelCollectionId = context != null ? context.getDrawerCollection().getId() : null;
		_sideloadDirs = null;
		_searchString = null;
		_articleDescriptors = null;
		_phonegapServer = null;		
	}
	
	/**
	 * @return the type of identifying action to be associated with intent(s) of this
	 * class.
	 */
	public Type getType()
	{
		return _type;
	}

	/**
	 * @return the intended landing collection element, or -1 if no particular element is targeted.
	 */
	Integer getCollectionElementId() {
		return _collectionElementId;
	}

	/**
	 * @return the parent collection target, which is typically next level up from the
	 * actual target.
	 */
	CollectionTarget getParentTarget()
	{
		return _parentTarget;
	}

	/**
	 * @return the child target
	 */
	Target getChildTarget()
	{
		return _childTarget;
	}

	/**
	 * 
	 * @return the publication id of the current or launching publication, or null
	 * if no collection context was supplied.
	 */
	public String getPublicationId()
	{
		return _publicationId;
	}
	
	/**
	 * @return the top level collection element that drawer should open from
	 */
	Integer getTopLevelCollectionElementId()
	{
		return _topLevelCollectionElementId;
	}

	/**
	 * @return list of sideloading folders where content has been loaded to.
	 */
	ArrayList<String> getSideloadDirs() 
	{
		return _sideloadDirs;
	}

	/**
	 * @return url for custom phonegap server
	 */
	String getPhonegapServer() 
	{
		return _phonegapServer;
	}

	ArrayList<ArticleDescriptor> getArticleDescriptors() 
	{
		return _articleDescriptors;
	}
	
        /**
		 * @return the search string
		 */
		String getSearchString()
		{
			return _searchString;
		}

	void setCollectionElementId(Integer collectionElementId) {
		_collectionElementId = collectionElementId;
	}
	
	@Override
	public String toString()
	{
		// Sideload dirs, article descriptors and the phonegap server are left out of this output.
		return "[ " 
										+ getClass().getSimpleName() 
										+ ":" 
										+ this.hashCode() + 
										", type=" + _type + 
										", collectionElementId=" + _collectionElementId + 
										", parentTarget=" + _parentTarget +
										", childTarget=" + _childTarget +
										", publicationId=" + _publicationId + 
										", topLevelCollectionId=" + _topLevelCollectionId + 
										", topLevelCollectionElementId=" + _topLevelCollectionElementId +
										", searchString=" + _searchString +
										" ]";
	}

}
