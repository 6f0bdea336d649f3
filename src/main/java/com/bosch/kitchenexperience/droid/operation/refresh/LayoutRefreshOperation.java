/*
 * Refreshes a layout and brings its card templates up to date before the layout itself is updated.
 * processDependencies reads the card template descriptors listed under the layout's cardTemplates
 * link, fetches or creates and persists a template for each, and hands each shell template to the
 * background executor for its own refresh. A countdown latch sized to the descriptor count blocks
 * until each template has either been counted at once or had its refresh finish, and a failure
 * recorded by any worker is then rethrown.
 */
package com.bosch.kitchenexperience.droid.operation.refresh;

import com.bosch.kitchenexperience.droid.model.CardTemplate;
import com.bosch.kitchenexperience.droid.model.Layout;
import com.bosch.kitchenexperience.droid.model.factory.EntityFactory;
import com.bosch.kitchenexperience.droid.model.vo.CardTemplateDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.EntityDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.LayoutDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.LinkDescriptor;
import com.bosch.kitchenexperience.droid.operation.OperationState;
import com.bosch.kitchenexperience.droid.operation.exceptions.OperationException;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

/**
 * {@link LayoutRefreshOperation} updates a {@link Layout} with new data from a {@link com.bosch.kitchenexperience.droid.model.vo.LayoutDescriptor}.
 */
public class LayoutRefreshOperation extends EntityRefreshOperation
{
  @Inject
  EntityFactory _entityFactory;
  @Inject
  BackgroundExecutor _executor;
  /**
   * Written by worker threads and read only after latch.await returns; CountDownLatch makes those
   * writes visible. When several templates fail, the last write wins.
   */
  private Exception _exception;

  private final Layout _layout;

  public LayoutRefreshOperation(Layout layout)
  {
    super(layout);
    _layout = layout;
  }

  @Override
  protected void processDependencies(EntityDescriptor newDesc) throws Throwable
  {
    LayoutDescriptor layoutDesc = (LayoutDescriptor) newDesc;
    // Without a cardTemplates link there is nothing to refresh and nothing to wait for.
    LinkDescriptor templatesLinkDesc = layoutDesc.links.get("cardTemplates");
    if (templatesLinkDesc != null)
    {
      @SuppressWarnings("unchecked")
      List<CardTemplateDescriptor> cardTemplateDescriptors =
          (List<CardTemplateDescriptor>) templatesLinkDesc.otherData.get("cardTemplates");

      // Wait until every shell card template has been refreshed
      final CountDownLatch latch = new CountDownLatch(cardTemplateDescriptors.size());
      // Each descriptor counts down exactly once: for example three descriptors with one shell
      // give two countdowns here and one from the worker.
      for (CardTemplateDescriptor cardTemplateDesc : cardTemplateDescriptors)
      {
        CardTemplate cardTemplate = _entityFactory.getOrCreateCardTemplate(cardTemplateDesc);
        cardTemplate.persist();
        if (cardTemplate.isShell())
        {
          _executor.execute(refreshCardTemplate(cardTemplate, latch));
        }
        else
        {
          latch.countDown();
        }
      }
      // With an empty descriptor list the latch starts at zero and await returns at once.
      latch.await();
      if (_exception != null)
      {
        throw _exception;
      }
    }
  }

  private Runnable refreshCardTemplate(final CardTemplate cardTemplate, final CountDownLatch latch)
  {
    return new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          // The worker waits for the template's own refresh, so the latch counts finished
          // refreshes, not started ones; any end state other than COMPLETED is recorded as a
          // failure.
          EntityRefreshOperation operation = cardTemplate.refresh();
          operation.waitForCompletion();
          if (!operation.getState().equals(OperationState.COMPLETED))
          {
            _exception = new Exception(String.format("Failed to refresh CardTemplate"));
          }
        }
        catch (InterruptedException e)
        {
          _exception = new Exception(String.format("CardTemplate update was interrupted"), e);
        }
        catch (OperationException e)
        {
          _exception = new Exception(String.format("CardTemplate update didn't start correctly"), e);
        }
        finally
        {
          // Counting down in finally releases the waiting layout refresh even if the template
          // refresh throws.
          latch.countDown();
        }
      }
    };
  }

  @Override
  public String getThreadDescription()
  {
    return _layout.toString();
  }
}
