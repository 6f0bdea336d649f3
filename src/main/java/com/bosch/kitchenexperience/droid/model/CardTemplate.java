/*
 * Stores and updates a card template, an ORMLite-mapped Entity holding size, blueprint, background
 * colour, borders, margins, padding, image and metadata group. Templates built from a
 * CardTemplateDescriptor get a unique index from a class-wide counter seeded by the table's row
 * count, while ORMLite uses the no-arg constructor, which flags the object as persisted.
 * updateWith merges a later descriptor under the write lock, records each change as a
 * PropertyChange, clears the persisted flag and signals listeners after unlocking. distill hands
 * layout work to CardTemplateDistiller and caches the result per matrix hash and dimension, and
 * the nested enums turn layout strings into values, giving null for unknown text.
 */
package com.bosch.kitchenexperience.droid.model;

import android.util.DisplayMetrics;

import com.bosch.kitchenexperience.droid.articlemodel.Dimension;
import com.bosch.kitchenexperience.droid.browseview.utils.CardTemplateDistiller;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.vo.CardTemplateDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.EntityDescriptor;
import com.bosch.kitchenexperience.droid.persistence.ModelObjectCache;
import com.bosch.kitchenexperience.droid.persistence.PersistenceManager;
import com.bosch.kitchenexperience.droid.persistence.Persistent;
import com.bosch.kitchenexperience.droid.signal.PropertyChange;
import com.bosch.kitchenexperience.droid.utils.EntityDeliveryServiceParser;
import com.bosch.kitchenexperience.droid.utils.EntityDeliveryServiceParserException;
import com.bosch.kitchenexperience.droid.utils.ModificationKey;
import com.bosch.kitchenexperience.droid.utils.PrimitiveUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

@DatabaseTable
public class CardTemplate
extends Entity<CardTemplate> implements Persistent
{
   // Static Members
   @Inject
   static PersistenceManager _persistenceManager;
   /**
    * Created on the first getDao call from the injected static PersistenceManager and reused by
    * every instance after that.
    */
   static Dao<CardTemplate, String> _dao = null;
   /**
    * Holds the next index to hand out; -1 means it has not yet been seeded from the table's row
    * count.
    */
   private static int _count = -1;

   /**
    * Used by getNextIndex while it counts rows and handed to Entity through getDatabaseLock, so
    * both use the same monitor for this table.
    */
   public static final Object DATABASE_LOCK = new Object();

   // Members for tracking loading of CardTemplates
   private AtomicBoolean _hasLoadedPublication = new AtomicBoolean(false);

   private Map<String, DistilledCardTemplate> _distilledCache = new HashMap<String, DistilledCardTemplate>();

   /**
    * Needs _persistenceManager to be injected before the first call, or createDao is called on
    * null; if createDao throws, _dao stays null and the next call tries again.
    */
   public static Dao<CardTemplate, String> getDao() throws SQLException
   {
      if(_dao == null)
      {
         _dao = _persistenceManager.createDao(CardTemplate.class,"CardTemplate");
      }
      return _dao;
   }

   /**
    * Hands out sequential values for the unique index column. The first call seeds the counter
    * with the row count, so with 5 stored templates it returns 5, then 6, 7 and so on. The method
    * is synchronized on the class, so concurrent constructors never get the same value. If countOf
    * throws, _count stays -1 and the next call counts again.
    */
   public static synchronized int getNextIndex() throws SQLException
   {
      if(_count == -1)
      {
         synchronized (DATABASE_LOCK)
         {
            _count = (int)getDao().countOf();
         }
      }
      return _count++;
   }

   @Inject
   EntityDeliveryServiceParser _entityParser;

   @SuppressWarnings("UnusedDeclaration")
   //OrmLite needs a no args constructor
   public CardTemplate()
   {
      super();

      // Starts flagged as persisted; updateWith clears the flag once a merge records a change.
      _persisted.set(true);
   }

   public CardTemplate(CardTemplateDescriptor cardTemplateDesc)
   {
      super(cardTemplateDesc);

      // A failed index lookup is only logged: construction goes on and _index keeps its default of
      // 0.
      try {
         _index = getNextIndex();
      } catch(SQLException sqle) {
         DpsLog.e(DpsLogCategory.DATABASE,sqle,"Failed to generate new unique CardTemplate index");
      }

      // Width, height and background colour go through PrimitiveUtils.safeAssign to fill the int
      // fields; the remaining references are taken from the descriptor as they are.
      _width            = PrimitiveUtils.safeAssign(cardTemplateDesc.width);
      _height           = PrimitiveUtils.safeAssign(cardTemplateDesc.height);
      _blueprint        = cardTemplateDesc.blueprint;
      _backgroundColor  = PrimitiveUtils.safeAssign(cardTemplateDesc.backgroundColor);
      _borders          = cardTemplateDesc.borders;
      _margins          = cardTemplateDesc.margins;
      _padding          = cardTemplateDesc.padding;
      _image            = cardTemplateDesc.image;
      _metadataGroup    = cardTemplateDesc.metadataGroup;

      _hasLoadedPublication.set(true);
   }

   @Override
   public void postConstruct()
   {
      // Runs Entity's setup first, then puts this object into the DAO's object cache under its id
      // with silentPut. Only SQLException is caught, so a cache that is not a ModelObjectCache
      // raises ClassCastException to the caller.
      super.postConstruct();

      try
      {
         ModelObjectCache modelObjectCache = (ModelObjectCache) getDao().getObjectCache();
         modelObjectCache.silentPut(CardTemplate.class, getId(), this);
      }
      catch (SQLException e)
      {
         DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a CardTemplate to the ModelObjectCache");
      }
   }

   public String getType()
   {
      return "CardTemplate";
   }

   /**
    * Requires _entityParser to be injected first; parse errors surface as
    * EntityDeliveryServiceParserException.
    */
   public EntityDescriptor jsonToDescriptor(InputStream jsonStream) throws EntityDeliveryServiceParserException
   {
      return _entityParser.parseCardTemplate(jsonStream);
   }

   @Override
   public List<PropertyChange<CardTemplate>> updateWith(ModificationKey key, Object caller, EntityDescriptor desc, boolean suppressChangeSignal)
   {
      // Checked before the lock is taken, so a wrong descriptor type throws without touching any
      // state.
      if(desc instanceof CardTemplateDescriptor == false)
      {
         throw new IllegalArgumentException("You must provide a CardTemplateDescriptor to update a CardTemplate");
      }

      CardTemplateDescriptor ctd = (CardTemplateDescriptor)desc;

      // The write lock is held across Entity's merge and the field merges below. Entity is asked
      // with suppressChangeSignal true, and the list it returns also collects this class's
      // changes, so the dispatch at the end carries both.
      _writeLock.lock();

      List<PropertyChange<CardTemplate>> list = super.updateWith(key, caller, desc, true);

      try
      {
         // Width, height, blueprint and background colour change only when the descriptor has a
         // value that differs: stored width 300 with descriptor 300 adds nothing, while 320 adds a
         // change from 300 to 320 and stores 320.
         if( ctd.width != null && !ctd.width.equals(_width) )
         {
            list.add(new PropertyChange<CardTemplate>(this,
                                                      "width",
                                                      _width,
                                                      ctd.width,
                                                      caller));

            _width = ctd.width;
         }

         if( ctd.height != null && !ctd.height.equals(_height) )
         {
            list.add(new PropertyChange<CardTemplate>(this,
                                                      "height",
                                                      _height,
                                                      ctd.height,
                                                      caller));

            _height = ctd.height;
         }

         if( ctd.blueprint != null && !ctd.blueprint.equals(_blueprint))
         {
            list.add(new PropertyChange<CardTemplate>(this,
                                                      "cardBlueprint",
                                                      _blueprint,
                                                      ctd.blueprint,
                                                      caller));


            _blueprint = ctd.blueprint;
         }

         if( ctd.backgroundColor != null && !ctd.backgroundColor.equals(_backgroundColor))
         {
            list.add(new PropertyChange<CardTemplate>(this,
                                                      "backgroundColor",
                                                      _backgroundColor,
                                                      ctd.backgroundColor,
                                                      caller));
            _backgroundColor = ctd.backgroundColor;
         }

         // Borders, margins, padding, image and metadata group have no equality check, so any
         // non-null value records a change and replaces the field, even if it equals the stored
         // one.
         if( ctd.borders != null )
         {
            list.add(new PropertyChange<CardTemplate>(this,
                                                      "borders",
                                                      _borders,
                                                      ctd.borders,
                                                      caller));

            _borders = ctd.borders;
         }

         if( ctd.margins != null )
         {
            list.add(new PropertyChange<CardTemplate>(this,
                                                      "margins",
                                                      _margins,
                                                      ctd.margins,
                                                      caller));

            _margins = ctd.margins;
         }

         if( ctd.padding != null )
         {
            list.add(new PropertyChange<CardTemplate>(this,
                                                      "padding",
                                                      _padding,
                                                      ctd.padding,
                                                      caller));

            _padding = ctd.padding;
         }

         if( ctd.image != null )
         {
            list.add(new PropertyChange<CardTemplate>(this,
                                                      "image",
                                                      _image,
                                                      ctd.image,
                                                      caller));
            _image = ctd.image;
         }

         if( ctd.metadataGroup != null )
         {
            list.add(new PropertyChange<CardTemplate>(this,
                                                      "metadataGroup",
                                                      _metadataGroup,
                                                      ctd.metadataGroup,
                                                      caller));
            _metadataGroup = ctd.metadataGroup;
         }

         // Any change, including those Entity returned, marks this object as not persisted.
         if(!list.isEmpty())
         {
            _persisted.set(false);
         }
      }
      finally
      {
         // Unlocking happens before dispatch, so listeners run without the write lock; nothing is
         // dispatched when the list is empty or the caller asked for suppression.
         _writeLock.unlock();
         if( !list.isEmpty() && !suppressChangeSignal )
         {
            _changedSignal.dispatch(list);
         }
      }

      return list;
   }

   // Getters

   public int getIndex() { return _index; }

   public int getWidth()
   {
      return _width;
   }

   public int getHeight()
   {
      return _height;
   }

   /**
    * Map lookup by side; a side with no entry returns null, and the same holds for padding and
    * borders below.
    */
   public String getMargin(Layout p_margin)
   {
      return _margins.get(p_margin);
   }

   public String getPadding(Layout p_padding)
   {
      return _padding.get(p_padding);
   }

   public CardBlueprint getBlueprint()
   {
      return _blueprint;
   }

   public int getBackgroundColor()
   {
      return _backgroundColor;
   }

   public CardTemplateDescriptor.Border getBorder(Layout p_boarder)
   {
      return _borders.get(p_boarder);
   }

   public CardTemplateDescriptor.TemplateImage getImage()
   {
      return _image;
   }

   public CardTemplateDescriptor.MetadataGroup getMetadataGroup()
   {
      return _metadataGroup;
   }

   /**
    * Entity receives this class's DAO and DATABASE_LOCK through these two hooks.
    */
   @Override
   protected Dao<CardTemplate, String> getInternalDao() throws SQLException
   {
      return getDao();
   }

   @Override
   protected Object getDatabaseLock()
   {
      return DATABASE_LOCK;
   }

   /**
    * Keys join the matrix hash code and the dimension's toString with an underscore, so two
    * matrices with the same hash code and dimension share one entry.
    */
   public boolean hasDistilled(CardMatrix p_matrix, Dimension p_dimension)
   {
      return _distilledCache.containsKey(p_matrix.hashCode() + "_" + p_dimension);
   }

   public DistilledCardTemplate getDistilled(CardMatrix p_matrix, Dimension p_dimension)
   {
      return _distilledCache.get(p_matrix.hashCode() + "_" + p_dimension);
   }

   public void distill(DistilledCardTemplate p_distilledCardTemplate,
                       int p_availableSpaceWidth,
                       int p_availableSpaceHeight,
                       int p_colWidth,
                       int p_paddingBetweenColumns,
                       int p_numColumns,
                       DisplayMetrics p_displayMetrics,
                       CardMatrix p_matrix, Dimension p_dimension)
   {
      // Shell templates are logged and skipped, so nothing is cached and hasDistilled stays false
      // for them.
      if (isShell())
      {
         DpsLog.e(DpsLogCategory.BROWSE_VIEW, getName() + " [" + getId() + "] Attempting to distill shell template!");
      }
      else
      {
         CardTemplateDistiller.distill(p_distilledCardTemplate,
                                       this,
                                       p_availableSpaceWidth,
                                       p_availableSpaceHeight,
                                       p_colWidth,
                                       p_paddingBetweenColumns,
                                       p_numColumns,
                                       p_displayMetrics);
         // The passed object is stored after CardTemplateDistiller.distill returns, replacing any
         // earlier result for the same matrix and dimension.
         _distilledCache.put(p_matrix.hashCode() + "_" + p_dimension, p_distilledCardTemplate);
      }
   }

   /**
    * Sides used as keys of the borders, margins and padding maps.
    */
   public static enum Layout
   {
      LEFT,
      RIGHT,
      TOP,
      BOTTOM,
   }

   public static enum CardBlueprint
   {
      IMAGE_ON_TOP,
      IMAGE_ON_LEFT,
      IMAGE_ON_RIGHT,
      FULL_IMAGE,
      METADATA_ONLY;

      /**
       * Maps layout strings to blueprints, e.g. "no-image" to METADATA_ONLY. Unknown text is
       * logged and returns null, and a null string throws NullPointerException at the first
       * equals.
       */
      public static CardBlueprint parse(String layoutString)
      {
         CardBlueprint layout = null;

         if(layoutString.equals("no-image"))
         {
            layout = CardBlueprint.METADATA_ONLY;
         }
         else if(layoutString.equals("full-image"))
         {
            layout = CardBlueprint.FULL_IMAGE;
         }
         else if(layoutString.equals("image-top"))
         {
            layout = CardBlueprint.IMAGE_ON_TOP;
         }
         else if(layoutString.equals("image-left"))
         {
            layout = CardBlueprint.IMAGE_ON_LEFT;
         }
         else if(layoutString.equals("image-right"))
         {
            layout = CardBlueprint.IMAGE_ON_RIGHT;
         }
         else
         {
            DpsLog.e(DpsLogCategory.PARSING,"Invalid Card Template Layout Specified: " + layoutString);
         }
         return layout;
      }
   }

   public static enum GroupAlignment
   {
      TOP,
      CENTER,
      BOTTOM;

      /**
       * The string "middle" maps to CENTER; unknown text is logged and returns null.
       */
      public static GroupAlignment parse(String groupAlignmentString)
      {
         GroupAlignment groupAlignment = null;

         if(groupAlignmentString.equals("top"))
         {
            groupAlignment = GroupAlignment.TOP;
         }
         else if(groupAlignmentString.equals("middle"))
         {
            groupAlignment = GroupAlignment.CENTER;
         }
         else if(groupAlignmentString.equals("bottom"))
         {
            groupAlignment = GroupAlignment.BOTTOM;
         }
         else
         {
            DpsLog.e(DpsLogCategory.PARSING,"Invalid Card Template Metadata Alignment: " + groupAlignmentString);
         }
         return groupAlignment;
      }
   }

   public static enum TextAlignment
   {
      LEFT,
      CENTER,
      RIGHT;

      /**
       * Matches lower-case names exactly, so "Left" is logged as invalid and returns null.
       */
      public static TextAlignment parse(String alignmentString)
      {
         TextAlignment attrAlignment = null;

         if(alignmentString.equals("left"))
         {
            attrAlignment = TextAlignment.LEFT;
         }
         else if(alignmentString.equals("center"))
         {
            attrAlignment = TextAlignment.CENTER;
         }
         else if(alignmentString.equals("right"))
         {
            attrAlignment = TextAlignment.RIGHT;
         }
         else
         {
            DpsLog.e(DpsLogCategory.PARSING,"Invalid Card Template Text Alignment: " + alignmentString);
         }
         return attrAlignment;
      }
   }

   /**
    * Unique column, filled from getNextIndex for templates built from a descriptor and read back
    * through getIndex.
    */
   @DatabaseField(columnName = "index", unique = true)        private int       _index;
   @DatabaseField(columnName = "width")  private int                       _width;
   @DatabaseField(columnName = "height") private int                       _height;
   @DatabaseField(columnName = "cardBlueprint")
   private CardBlueprint                                                   _blueprint;
   @DatabaseField(columnName = "backgroundColor")
   private int                                                             _backgroundColor;
   /**
    * These columns use DataType.SERIALIZABLE, so the maps and descriptor objects are stored as
    * serialized Java objects and their classes must remain Serializable.
    */
   @DatabaseField(columnName = "borders", dataType = DataType.SERIALIZABLE)
   private HashMap<Layout, CardTemplateDescriptor.Border>                  _borders;
   @DatabaseField(columnName = "margins", dataType = DataType.SERIALIZABLE)
   private HashMap<Layout, String>                                         _margins;
   @DatabaseField(columnName = "padding", dataType = DataType.SERIALIZABLE)
   private HashMap<Layout, String>                                         _padding;
   @DatabaseField(columnName = "image", dataType = DataType.SERIALIZABLE)
   private CardTemplateDescriptor.TemplateImage                            _image;
   @DatabaseField(columnName = "metadataGroup", dataType = DataType.SERIALIZABLE)
   private CardTemplateDescriptor.MetadataGroup                            _metadataGroup;
}
