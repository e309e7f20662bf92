/*
 * Shared names for NotePadProvider: the authority, the notes URI that row URIs are built on, and
 * the title and note column names.
 */
package mb.download;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * NotePadProvider的约定: 每条记录有 title 和 note
 */
public final class NotePad {
    public static final String AUTHORITY = "mb.download.NotePad";

    public static final class Notes implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/notes");
        public static final String TITLE = "title";
        public static final String NOTE = "note";
    }
}
