package com.bosch.kitchenexperience.droid.operation.download;

import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.OperationProgress;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Implementation of a {@link FutureTask} that runs the operation of an
 * {@link ArticleDownloadRequest} to completion.
 */
public class ArticleDownloadFutureTask extends FutureTask<Operation<OperationProgress>>
                                       implements Cloneable {

    public final ArticleDownloadRequest request;

    private ArticleDownloadFutureTask( ArticleDownloadRequest request, Callable<Operation<OperationProgress>> callable ) {
        super( callable );
        this.request = request;
    }

    @Override
    public String toString() {
        // Prints the article index as chunk id and viewable index joined by a dot, e.g. chunk 3 at
        // index 5 shows as 3.5.
        return "[article:" + this.request.article.getId()
               + ", articleIndex:" + this.request.collectionElement.getChunkId() + "." + this.request.viewableIndex
               + ", type:" + this.request.type
               + "]";
    }

    public static ArticleDownloadFutureTask create( final ArticleDownloadRequest request ) {
        Callable<Operation<OperationProgress>> callable = new Callable<Operation<OperationProgress>>() {
            /**
             * Resumes the request's operation and waits for it to complete.
             *
             * @return the request's operation
             */
            @Override
            public Operation<OperationProgress> call() throws Exception {
                // Resume starts the operation, then the call blocks this worker thread until it
                // finishes.
                try {
                    // Start the Operation, wait for it to complete.
                    request.operation.resume();
                    request.operation.waitForCompletion();
                } catch (InterruptedException e) {
                    // Interrupted while waiting; the operation is returned as is.
                }
                // Returned even if interrupted, so callers must check the operation's state rather
                // than assume completion.
                return request.operation;
            }
        };

        return new ArticleDownloadFutureTask( request, callable);
    }

    /**
     * Creates a new task for the same request.
     */
    @Override
    public ArticleDownloadFutureTask clone() {
        // A FutureTask cannot run twice, so cloning builds a fresh task around the same request
        // and operation.
        return create( request );
    }

    public enum DownloadTaskType {
        ARTICLE
    }

}
