// Stand-in of the host platform class kd.bos.entity.format.IFormat, written from this project's callers.
package kd.bos.entity.format;

import java.text.Format;

public interface IFormat {

    /** The formatter for the user's formats (the default one when there are none). */
    Format getFormat(FormatObject formatObject);
}
