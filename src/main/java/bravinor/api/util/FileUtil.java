/*
 * Returns UTF-8 as the single charset for callers to use.
 */
package bravinor.api.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class FileUtil {

	public static Charset getCharset() {
		return StandardCharsets.UTF_8;
	}
}
