package unique.packagename.util;

import java.util.HashMap;
import java.util.Map;

import unique.packagename.R;

/**
 * The icon and label shown for a document, looked up by the subtype of its MIME type (the part
 * after the slash, e.g. "pdf" of "application/pdf").
 */
public final class MimeTypeResolver {

	public static class Res {
		private final int mIconId;
		private final int mStringId;

		Res(int iconId, int stringId) {
			mIconId = iconId;
			mStringId = stringId;
		}

		public int getIconId() {
			return mIconId;
		}

		public int getStringId() {
			return mStringId;
		}
	}

	private static final Map<String, Res> BY_SUBTYPE = new HashMap<String, Res>();

	static {
		put(R.string.document_type_pdf, "pdf");
		put(R.string.document_type_word, "msword", "vnd.openxmlformats-officedocument.wordprocessingml.document",
				"vnd.oasis.opendocument.text", "rtf");
		put(R.string.document_type_sheet, "vnd.ms-excel", "vnd.openxmlformats-officedocument.spreadsheetml.sheet",
				"vnd.oasis.opendocument.spreadsheet", "csv");
		put(R.string.document_type_presentation, "vnd.ms-powerpoint",
				"vnd.openxmlformats-officedocument.presentationml.presentation", "vnd.oasis.opendocument.presentation");
		put(R.string.document_type_text, "plain");
		put(R.string.document_type_archive, "zip", "x-zip-compressed", "x-rar-compressed", "x-7z-compressed", "gzip");
	}

	private MimeTypeResolver() {
	}

	private static void put(int stringId, String... subtypes) {
		Res res = new Res(R.drawable.ic_doc, stringId);
		for (String subtype : subtypes) {
			BY_SUBTYPE.put(subtype, res);
		}
	}

	/**
	 * Null for a subtype it does not know.
	 */
	public static Res getResourcesByMimetype(String subtype) {
		return subtype == null ? null : BY_SUBTYPE.get(subtype.toLowerCase());
	}
}
