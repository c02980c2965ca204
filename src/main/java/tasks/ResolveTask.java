/*
 * Wraps a synchronous ExportJob so that whichever thread runs this task settles a
 * CompletableFuture that other threads can wait on or chain from.
 */
package tasks;

import app.recording.ExportJob;

import java.util.concurrent.CompletableFuture;

/**
 * Runs a job and completes the future with its result or its failure.
 */
public final class ResolveTask<T> implements Runnable {
    public final CompletableFuture<T> future;
    public final int kind;
    public final ExportJob<T> operation;

    public ResolveTask(CompletableFuture<T> future, int kind, ExportJob<T> operation) {
        this.future = future;
        this.kind = kind;
        this.operation = operation;
    }

    @Override
    public void run() {
        try {
            future.complete(operation.run());
        } catch (Throwable error) {
            future.completeExceptionally(error);
        }
    }
}
