/*
 * Holds what an ArticleDownloadFutureTask needs: the task type, the article and its collection
 * element, the operation to run, and the article's viewable index. The task's callable resumes
 * this operation and waits for it.
 */
package com.bosch.kitchenexperience.droid.operation.download;

import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.OperationProgress;
import com.bosch.kitchenexperience.droid.signal.Signal;

/**
 * Encapsulates the data needed to create an {@link ArticleDownloadFutureTask}.
 */
class ArticleDownloadRequest {

    public final ArticleDownloadFutureTask.DownloadTaskType type;
    public final CollectionElement collectionElement;
    public final Article article;
    public final Operation<OperationProgress> operation;
    /**
     * Volatile because the index can be changed after construction while another thread reads it,
     * for example in the task's toString.
     */
    public volatile int viewableIndex;
    private Signal.Handler<Operation<OperationProgress>> stateChangedHandler;

    public ArticleDownloadRequest( ArticleDownloadFutureTask.DownloadTaskType type,
            CollectionElement collectionElement, Article article, int viewableIndex,
            Operation<OperationProgress> operation ) {
        this.type = type;
        this.collectionElement = collectionElement;
        this.article = article;
        this.viewableIndex = viewableIndex;
        this.operation = operation;
    }

    /**
     * Throws on any second call once a non-null handler is stored, even if it is the same handler.
     * Passing null leaves the field unset, so a later call still succeeds.
     */
    public void setStateChangedHandler( Signal.Handler<Operation<OperationProgress>> handler ){
        if( stateChangedHandler != null ){
            throw new IllegalStateException( "Only set the state changed handler once" );
        }
        stateChangedHandler = handler;
    }
}
