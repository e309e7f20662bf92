/*
 * Extracts a RAR archive into a directory through Junrar, wrapping a RarException in an
 * IOException so that callers handle a single exception type.
 */
package com.github.junrar.testutil;

import com.github.junrar.Junrar;
import com.github.junrar.exception.RarException;

import java.io.IOException;

/**
 * 解压RAR文件
 */
public class ExtractArchive {

    public interface ExtractCompleteListenter {
        void extractComplete(boolean bComplete);
    }

    /**
     * 把archive解压到destination目录, 无法解压时抛出IOException
     */
    public void extractArchive(String archive, String destination) throws IOException {
        try {
            Junrar.extract(archive, destination);
        } catch (RarException e) {
            throw new IOException(e);
        }
    }
}
