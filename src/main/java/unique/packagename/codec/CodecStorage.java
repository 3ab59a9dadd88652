package unique.packagename.codec;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import unique.packagename.settings.profile.SettingsProfileStorage;

/**
 * Storage of the enabled state and order of codecs. Codec is
 * described by {@link Codec} and settings profile
 * see {@link SettingsProfileStorage}. Access to storage by {@link SharedPreferences}
 *
 */
public class CodecStorage {
    private SettingsProfileStorage profileStorage = new SettingsProfileStorage();
    private static final String CODEC_FILENAME_PREFIX = "codec_pref_";
    private List<Codec> sSortedCodec;

    private String getFilename(Context context) {
        return CODEC_FILENAME_PREFIX + profileStorage.getCurrentProfileName(context);
    }

    /**
     * The file is cleared first, so afterwards it holds exactly one entry per codec.
     */
    void storeCodecs(Context context) {
        String filename = getFilename(context);
        SharedPreferences.Editor edit = context.getSharedPreferences(filename, Context.MODE_PRIVATE).edit();
        edit.clear();

        // disabled codecs are stored with a negative priority
        for (Codec codec: Codec.values()) {
            if (codec.isEnable()) {
                edit.putInt(codec.name(), codec.getPriority());
            } else {
                // Example: a disabled codec with priority 3 is stored as -3.
                edit.putInt(codec.name(), codec.getPriority() * -1);
            }
        }
        edit.commit();

        // values() returns a new array each call; asList wraps it, and sort reorders that
        // fixed-size list in place.
        sSortedCodec = Arrays.asList(Codec.values());
        Collections.sort(sSortedCodec, new CodecsComparator());
    }

    static class CodecsComparator implements Comparator<Codec> {
        @Override
        public int compare(Codec c1, Codec c2) {
            // Ascending priority: the lowest value comes first.
            return c1.getPriority() - c2.getPriority();
        }
    }

    /**
     * Get sorted list of codecs, if no list was loaded before, default behaviour
     * occurs (list is loaded).
     * @param context context for profile name retrieval
     * @return sorted codec list
     * @see #loadSortedCodecs(Context)
     */
    public List<Codec> getCodecOrderedList(Context context) {
        return sSortedCodec == null ? loadSortedCodecs(context) : sSortedCodec;
    }

    /**
     * Load and sort codecs, this method reads data and deduces order of codecs from
     * saved settings. If settings for given codec does not exist
     * default values are used.
     * @param context context for profile name retrieval
     * @return sorted codec list
     */
    public List<Codec> loadSortedCodecs(Context context) {
        String filename = getFilename(context);
        SharedPreferences sp = context.getSharedPreferences(filename, Context.MODE_PRIVATE);

        Map<String, ?> all = sp.getAll();
        // With an empty file, and for any codec without an entry, the in-memory enum values are
        // kept as they are.
        if (all != null && !all.isEmpty()) {
            for (Codec codec: Codec.values()) {
                if (!sp.contains(codec.name())) {
                    continue;
                }
                int iprio = sp.getInt(codec.name(), 0);
                // Zero or above means enabled; -4 loads as priority 4, disabled.
                if (iprio >= 0) {
                    codec.setPriority(iprio);
                    codec.setEnable(true);
                } else {
                    codec.setPriority(Math.abs(iprio));
                    codec.setEnable(false);
                }
            }
        }

        sSortedCodec = Arrays.asList(Codec.values());
        Collections.sort(sSortedCodec, new CodecsComparator());

        return sSortedCodec;
    }
}
