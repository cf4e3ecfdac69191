/*
 * No-argument callback; LogFolderDeleteTask calls it on the main thread once its deletions finish.
 */
package com.dorravex.bosch.tdl.export;

public interface CompletionListener {
    void onComplete();
}
