// Stand-in for the outside class common.support.io.FileCompressor, which no package registry serves.
// Callers only construct it (HistoryAdapter); the gzip work itself is done by FileUtils.gzipFile.
package common.support.io;

public class FileCompressor {

    public FileCompressor() {
    }
}
