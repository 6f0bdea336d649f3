/*
 * Models a layout entity that is stored through ORMLite and kept in step with descriptors parsed
 * from JSON. Its values arrive in one of two ways. The LayoutDescriptor constructor supplies them,
 * after which postConstruct creates the card-template joins and persists them on the executor. Or
 * the database supplies them, and getCardTemplates then loads the joins on first use. updateWith
 * applies later descriptors under the write lock and collects PropertyChange records, which it
 * dispatches once after unlocking; getters read under the read lock.
 */
package com.bosch.kitchenexperience.droid.model;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.factory.EntityFactory;
import com.bosch.kitchenexperience.droid.model.joins.LayoutCardTemplate;
import com.bosch.kitchenexperience.droid.model.vo.CardTemplateDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.EntityDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.LayoutDescriptor;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.refresh.EntityRefreshOperation;
import com.bosch.kitchenexperience.droid.operation.refresh.LayoutRefreshOperation;
import com.bosch.kitchenexperience.droid.persistence.ModelObjectCache;
import com.bosch.kitchenexperience.droid.persistence.PersistenceManager;
import com.bosch.kitchenexperience.droid.persistence.Persistent;
import com.bosch.kitchenexperience.droid.signal.PropertyChange;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.utils.EntityDeliveryServiceParser;
import com.bosch.kitchenexperience.droid.utils.EntityDeliveryServiceParserException;
import com.bosch.kitchenexperience.droid.utils.ModificationKey;
import com.bosch.kitchenexperience.droid.utils.PrimitiveUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

@DatabaseTable
public class Layout extends Entity<Layout> implements Persistent {

   @Inject
   static PersistenceManager _persistenceManager;

   /**
    * The DAO is shared by every Layout and is created on first demand rather than at class load.
    */
   static Dao<Layout, String> _dao = null;
   /**
    * Guards database work on Layout rows; getDatabaseLock hands this same object to the Entity
    * base class.
    */
   public static final Object DATABASE_LOCK = new Object();
   public static Dao<Layout, String> getDao() throws SQLException {
      if (_dao == null) {
         // The static PersistenceManager must already be injected here, or this call throws a
         // NullPointerException.
         _dao = _persistenceManager.createDao(Layout.class, "Layout");
      }
      return _dao;
   }

   @Inject
   SignalFactory _signalFactory;

   @Inject
   EntityDeliveryServiceParser _entityParser;

   @Inject
   EntityFactory _entityFactory;

   /**
    * Holds the join rows linking this layout to its card templates; it is cleared and refilled in
    * place and never reassigned.
    */
   private final List<LayoutCardTemplate> _templates = new ArrayList<LayoutCardTemplate>();
   /**
    * Only the descriptor constructor sets this field, so layouts read back from the database leave
    * it null and postConstruct skips join creation for them.
    */
   private List<CardTemplateDescriptor> _cardTemplateDescriptors = null;

   private final AtomicBoolean _hasLoadedPublication = new AtomicBoolean(false);
   /**
    * Once true, getCardTemplates trusts _templates and skips the database query.
    */
   private final AtomicBoolean _hasLoadedTemplates = new AtomicBoolean(false);

   private SignalFactory.SignalImpl<Void> _invalidateSignal;

   @DatabaseField(columnName = "layoutType") private String _layoutType;
   @DatabaseField(columnName = "cellsPerRow") private int _cellsPerRow;
   @DatabaseField(columnName = "lateralMargin") private String _lateralMargin;
   @DatabaseField(columnName = "topMargin") private String _topMargin;
   @DatabaseField(columnName = "gutter") private String _gutter;
   @DatabaseField(columnName = "cellAspectRatio") private float _cellAspectRatio;
   @DatabaseField(columnName = "backgroundColor") private int _backgroundColor;
   @DatabaseField(columnName = "useBackgroundImage") private boolean _useBackgroundImage;

   /**
    * Required default constructor for persistence
    */
   public Layout() {
      super();
   }

   public Layout(LayoutDescriptor descriptor) {
      super(descriptor);
      _layoutType = descriptor.layoutType;
      _cellsPerRow = PrimitiveUtils.safeAssign(descriptor.cellsPerLine);
      _lateralMargin = descriptor.lateralMargin;
      _topMargin = descriptor.topMargin;
      _gutter = descriptor.gutter;
      _cellAspectRatio = PrimitiveUtils.safeAssign(descriptor.cellAspectRatio);
      // A missing colour falls back to 0.
      _backgroundColor = (descriptor.backgroundColor != null) ? descriptor.backgroundColor : 0;
      _useBackgroundImage = PrimitiveUtils.safeAssign(descriptor.useBackgroundImage);

      // An inline template list takes priority; the "cardTemplates" link payload is used only when
      // no inline list is present.
      if (descriptor.cardTemplates != null) {
         _cardTemplateDescriptors = descriptor.cardTemplates;
      }
      else if (descriptor.links.get("cardTemplates") != null) {
         _cardTemplateDescriptors = (List<CardTemplateDescriptor>)descriptor.links.get("cardTemplates").otherData.get("cardTemplates");
      }

      // Both flags are set because a descriptor-built layout gets its templates from the
      // descriptor, not from the database, so getCardTemplates must not overwrite them.
      _hasLoadedTemplates.set(true);
      _hasLoadedPublication.set(true);
   }

   @Override
   public void postConstruct() {
      super.postConstruct();
      // The invalidate signal exists only after this line, so getInvalidateSignal returns null and
      // invalidate fails on a layout whose postConstruct has not run.
      _invalidateSignal = _signalFactory.createSignal();
      try {
         ((ModelObjectCache) getDao().getObjectCache()).silentPut(Layout.class, getId(),
               this);
      } catch (SQLException e) {
         DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a Layout to the ModelObjectCache");
      }

      // Layouts already marked persisted, and layouts without template descriptors, only need
      // registering in the cache, so the join building below is skipped for them.
      if (_persisted.get() || _cardTemplateDescriptors == null) {
         return;
      }

      for (final CardTemplateDescriptor ctd : _cardTemplateDescriptors) {
         CardTemplate template = _entityFactory.getOrCreateCardTemplate(ctd);
         LayoutCardTemplate join = _entityFactory.getOrCreateLayoutCardTemplate(this, template);
         _templates.add(join);
      }
      // Writes run off the calling thread, one join at a time. If saving a join throws, the
      // template on that same pass is not saved, but the loop goes on to the next join.
      _executor.execute(new Runnable() {
         @Override
         public void run() {
            for (LayoutCardTemplate join : _templates) {
               try {
                  join.persist();
                  join.getCardTemplate().persist();
               } catch (SQLException e) {
                  DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add CardTemplate and Layout join!");
               }
            }
         }
      });
   }

   @Override
   public String getType() {
      return "Layout";
   }

   @Override
   public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException {
      return _entityParser.parseLayout(json);
   }

   @Override
   public List<PropertyChange<Layout>> updateWith(ModificationKey key, Object caller, EntityDescriptor descriptor, boolean suppressChangedSignalDispatch) {

      if (!(descriptor instanceof LayoutDescriptor)) {
         // Any other descriptor type is rejected before a lock is taken.
         throw new IllegalArgumentException("You must provide a LayoutDescriptor to update a Layout");
      }

      LayoutDescriptor icpd = (LayoutDescriptor) descriptor;

      _writeLock.lock();
      // Passing true stops the base class from dispatching its own changes, so base and Layout
      // changes go out together in one dispatch below.
      List<PropertyChange<Layout>> changeList = super.updateWith(key, caller, descriptor, true);
      try {
         // Each property follows one rule: a null descriptor value means "no change", and only a
         // value that differs is recorded and copied. For example, cellsPerLine 4 against a stored
         // 3 adds a cellsPerRow change from 3 to 4.
         if (icpd.layoutType != null && !icpd.layoutType.equals(_layoutType)) {
            changeList.add(new PropertyChange<Layout>(this, "layoutType", _layoutType, icpd.layoutType, caller));
            _layoutType = icpd.layoutType;
         }

         if (icpd.cellsPerLine != null && !icpd.cellsPerLine.equals(_cellsPerRow)) {
            changeList.add(new PropertyChange<Layout>(this, "cellsPerRow", _cellsPerRow, icpd.cellsPerLine, caller));
            _cellsPerRow = icpd.cellsPerLine;
         }

         if (icpd.lateralMargin != null && !icpd.lateralMargin.equals(_lateralMargin)) {
            changeList.add(new PropertyChange<Layout>(this, "lateralMargin", _lateralMargin, icpd.lateralMargin, caller));
            _lateralMargin = icpd.lateralMargin;
         }

         if (icpd.topMargin != null && !icpd.topMargin.equals(_topMargin)) {
            changeList.add(new PropertyChange<Layout>(this, "topMargin", _topMargin, icpd.topMargin, caller));
            _topMargin = icpd.topMargin;
         }

         if (icpd.gutter != null && !icpd.gutter.equals(_gutter)) {
            changeList.add(new PropertyChange<Layout>(this, "gutter", _gutter, icpd.gutter, caller));
            _gutter = icpd.gutter;
         }

         if (icpd.cellAspectRatio != null && !icpd.cellAspectRatio.equals(_cellAspectRatio)) {
            changeList.add(new PropertyChange<Layout>(this, "cellAspectRatio", _cellAspectRatio, icpd.cellAspectRatio, caller));
            _cellAspectRatio = icpd.cellAspectRatio;
         }

         if (icpd.backgroundColor != null && !icpd.backgroundColor.equals(_backgroundColor)) {
            changeList.add(new PropertyChange<Layout>(this, "backgroundColor", _backgroundColor, icpd.backgroundColor, caller));
            _backgroundColor = icpd.backgroundColor;
         }

         if (icpd.useBackgroundImage != null && !icpd.useBackgroundImage.equals(_useBackgroundImage)) {
            changeList.add(new PropertyChange<Layout>(this, "useBackgroundImage", _useBackgroundImage, icpd.useBackgroundImage, caller));
            _useBackgroundImage = icpd.useBackgroundImage;
         }

         // A template link replaces the whole join list. These template updates add no entries to
         // changeList, so a change only to templates neither marks the layout unpersisted nor
         // fires the changed signal.
         if (descriptor.links.get("cardTemplates") != null) {
            List<CardTemplateDescriptor> cardTemplateDescriptors = (List<CardTemplateDescriptor>)descriptor.links.get("cardTemplates").otherData.get("cardTemplates");
            _templates.clear();

            for (CardTemplateDescriptor ctd : cardTemplateDescriptors) {
               try {
                  CardTemplate template = _entityFactory.getOrCreateCardTemplate(ctd);
                  LayoutCardTemplate join = _entityFactory.getOrCreateLayoutCardTemplate(this, template);
                  // The template is saved before its join. If either save throws, that join is
                  // left out of _templates, while the other templates are still processed.
                  template.persist();
                  join.persist();

                  _templates.add(join);
               } catch (SQLException e) {
                  DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add CardTemplate and Layout join!");
               }
            }
         }

         if (!changeList.isEmpty()) {
            // Any recorded change marks the entity as needing to be saved again.
            _persisted.set(false);
         }
      } finally {
         _writeLock.unlock();
         // Dispatch happens after the write lock is released, so listeners that call the getters
         // can take the read lock without waiting on this update.
         if (!changeList.isEmpty() && !suppressChangedSignalDispatch) {
            _changedSignal.dispatch(changeList);
         }
      }

      return changeList;
   }

   @Override
   public EntityRefreshOperation refresh() {
      // Under _refreshLock, a refresh that is already running is returned instead of starting a
      // second one. So concurrent callers share one LayoutRefreshOperation.
      synchronized (_refreshLock) {
         Operation op = getCurrentStateChangingOperation();
         EntityRefreshOperation refreshOp;
         if (op instanceof LayoutRefreshOperation) {
            refreshOp = (EntityRefreshOperation)op;
         } else {
            op = _operationFactory.createLayoutRefreshOperation(this);
            try {
               op.start(_executor);
            } catch (Operation.DoubleStartException e) {
               // A freshly created operation should not already be started, so this exception is
               // only logged and the operation is still returned.
               DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
            }
            refreshOp = (EntityRefreshOperation)op;
         }
         return refreshOp;
      }
   }

   public int getBackgroundColor() {
      _readLock.lock();
      try {
          return _backgroundColor;
      } finally {
         _readLock.unlock();
      }
   }

   public boolean useBackgroundImage() {
      _readLock.lock();
      try {
          return _useBackgroundImage;
      } finally {
         _readLock.unlock();
      }
   }

   public int getCellsPerRow() {
      _readLock.lock();
      try {
         return _cellsPerRow;
      } finally {
         _readLock.unlock();
      }
   }

   public String getLateralMargin() {
      _readLock.lock();
      try {
          return _lateralMargin;
      } finally {
         _readLock.unlock();
      }
   }

   public String getTopMargin() {
      _readLock.lock();
      try {
          return _topMargin;
      } finally {
         _readLock.unlock();
      }
   }

   public String getGutter() {
      _readLock.lock();
      try {
          return _gutter;
      } finally {
         _readLock.unlock();
      }
   }

   public float getCellAspectRatio() {
      _readLock.lock();
      try {
          return _cellAspectRatio;
      } finally {
         _readLock.unlock();
      }
   }

   public List<LayoutCardTemplate> getCardTemplates() {
      // Synchronizing on the flag makes concurrent first callers wait until the load finishes.
      // getAndSet ensures only the first caller queries.
      synchronized (_hasLoadedTemplates) {
         if (!_hasLoadedTemplates.getAndSet(true)) {
            synchronized (CardTemplate.DATABASE_LOCK) {
               try {
                  _templates.clear();
                  // Joins are matched by their layoutId column against this layout. After a
                  // SQLException the flag stays true, so the load is not retried and the list
                  // stays empty.
                  _templates.addAll(LayoutCardTemplate.getDao().queryForEq("layoutId", this));
               } catch (SQLException e) {
                  DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load LayoutCardTemplates from Database for: " + this);
               }
            }
         }
      }

      _readLock.lock();
      try {
         // The live internal list is returned, not a copy, so later updateWith calls change what
         // callers hold.
         return _templates;
      } finally {
         _readLock.unlock();
      }
   }

   public boolean hasTemplate(CardTemplate template){
      // The scan is linear over the joins and compares by the template's equals; calling it may
      // trigger the first database load.
      for(LayoutCardTemplate layoutCardTemplate : getCardTemplates()){
         if(layoutCardTemplate.getCardTemplate().equals(template)){
            return true;
         }
      }
      return false;
   }

   public Signal<Void> getInvalidateSignal() {
      return _invalidateSignal;
   }

   public void invalidate() {
      // Listeners receive null because the signal carries no payload.
      _invalidateSignal.dispatch(null);
   }

   @Override
   protected Dao<Layout, String> getInternalDao() throws SQLException {
      return getDao();
   }

   @Override
   protected Object getDatabaseLock() {
      return Layout.DATABASE_LOCK;
   }
}
