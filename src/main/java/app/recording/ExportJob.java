package app.recording;

/**
 * A piece of work for the store's I/O thread.
 */
public interface ExportJob<T> {
    T run() throws Exception;
}
