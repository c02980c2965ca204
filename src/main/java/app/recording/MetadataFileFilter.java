package app.recording;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the recordings' metadata files: every "*.json" but the scope's preferences.json.
 */
public final class MetadataFileFilter implements FileFilter {
    public final int kind;

    public MetadataFileFilter(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean accept(File file) {
        String name = file.getName();
        return file.isFile() && name.endsWith(".json") && !name.equals("preferences.json");
    }
}
