/*
 * Shows the codecs of one type, audio or video as named by the intent extra, in a drag-sortable
 * list where each row's checkbox enables or disables a codec and dragging changes its priority.
 * onCreate attaches the drag controller to the list. CodecsLoader then reads all codecs through
 * CodecStorage, keeps those of the requested type in a CodecSection and installs a SectionAdapter
 * over it. Checkbox and drop handlers change the Codec objects themselves, and onDestroy writes
 * those values back through CodecStorage.storeCodecs, so nothing is saved before the activity is
 * destroyed.
 */
package unique.packagename.codec;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.InnerActivity;
import unique.packagename.R;
import unique.packagename.widget.draglist.DragSortController;
import unique.packagename.widget.draglist.DragSortListView;

public class CodecActivity extends InnerActivity {
    private static final String TAG = "CodecActivity";
    private static final String CODECS_TYPE = "codecs_type";

    /**
     * Created in onCreate before loading; the same instance loads the codecs and, in onDestroy,
     * stores them.
     */
    private CodecStorage mCodecStorage;

    /**
     * Cached on each row view via setTag, so a recycled row keeps its label, its checkbox and the
     * one listener attached to that checkbox.
     */
    private static class ViewHolder {
        TextView label;
        CheckBox enabled;
        SectionAdapter.CodecCheckBoxListener listener;
    }

    /**
     * The items live in the CodecSection, not in ArrayAdapter's own list, which the constructor
     * leaves empty; the overrides below serve the count and the items from the section.
     */
    private static class SectionAdapter extends ArrayAdapter<Codec>
        implements DragSortListView.DropListener
    {
        private CodecSection mSections;
        private LayoutInflater mInflater;
        private Context mContext;

        public SectionAdapter(Context context, CodecSection s) {
            super(context, R.layout.codecs_list_item);
            mContext = context;
            mSections = s;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public void drop(int from, int to) {
            String.format("CodecsActivity drop %d->%d", from, to);
            // A drop onto the same slot changes nothing, so the reorder and refresh are skipped;
            // otherwise notifyDataSetChanged redraws the rows in their new order with their
            // reassigned priorities.
            if (from != to) {
                mSections.moveCodec(from, to);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return mSections.size();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public Codec getItem(int position) {
            return mSections.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.codecs_list_item, parent, false);
                viewHolder.label = (TextView) convertView.findViewById(R.id.codec_name);
                viewHolder.enabled = (CheckBox) convertView.findViewById(R.id.codec_enabled);
                viewHolder.listener = new CodecCheckBoxListener();
                viewHolder.enabled.setOnCheckedChangeListener(viewHolder.listener);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            updateView(position, viewHolder);

            return convertView;
        }

        private void updateView(int position, final ViewHolder viewHolder) {
            Codec codec = getItem(position);
            viewHolder.label.setText(getCodecName(codec));
            // The listener's codec is cleared before setChecked because setChecked fires
            // onCheckedChanged; on a recycled row the listener would otherwise write this codec's
            // state into the codec the row showed before. It is bound again right after.
            viewHolder.listener.setCodec(null);
            viewHolder.enabled.setChecked(codec.isEnable());
            viewHolder.listener.setCodec(codec);
        }

        private CharSequence getCodecName(Codec codec) {
            return mContext.getString(codec.getTitleId());
        }

        private static class CodecCheckBoxListener implements CompoundButton.OnCheckedChangeListener {
            private Codec mCodec;

            public void setCodec(Codec codec) {
                mCodec = codec;
            }

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A null codec means the row is being rebound, so checkbox changes made by
                // updateView are not taken as user edits.
                if (mCodec != null) {
                    mCodec.setEnable(isChecked);
                }
            }
        }
    }

    /**
     * Holds one type's codecs in display order together with the priorities they had when loaded;
     * positions own the priorities, and codecs only take on the priority of the slot they sit in.
     */
    private static class CodecSection {
        private List<Codec> mCodecs;
        /**
         * Index i holds the priority of the codec loaded at position i; the length stays equal to
         * the list size because moveCodec neither adds nor removes codecs.
         */
        private int[] mCodecPriorities;

        public CodecSection(List<Codec> codecs) {
            mCodecs = codecs;
            storeInitialCodecPriorities();
        }

        private void storeInitialCodecPriorities() {
            mCodecPriorities = new int[mCodecs.size()];
            for (int i = 0; i < mCodecPriorities.length; i++) {
                mCodecPriorities[i] = mCodecs.get(i).getPriority();
            }
        }

        public int size() {
            return mCodecs.size();
        }

        private void updatePriorities() {
            for (int i = 0; i < mCodecPriorities.length; i++) {
                mCodecs.get(i).setPriority(mCodecPriorities[i]);
            }
        }

        public void moveCodec(int from, int to) {
            // Example: codecs A, B, C loaded with priorities 1, 2, 3. moveCodec(0, 2) removes A,
            // leaving B, C, and inserts it at index 2, giving B, C, A. updatePriorities then sets
            // B=1, C=2, A=3. Codecs of other types keep their priorities.
            mCodecs.add(to, mCodecs.remove(from));

            // priorities stay bound to positions, so moved codecs take over the slot's priority
            updatePriorities();
        }

        public Codec get(int position) {
            return mCodecs.get(position);
        }

        @Override
        public String toString() {
            return String.format("Section codecs:%d", mCodecs.size());
        }
    }

    private class CodecsLoader {
        public void loadCodecs(Codec.TYPE type) {

            // loadSortedCodecs returns every codec sorted by ascending priority, and filtering
            // keeps that order, so the list opens in priority order.
            CodecSection ss = filterCodecs(type, mCodecStorage.loadSortedCodecs(CodecActivity.this));

            publishSections(ss);
        }

        private CodecSection filterCodecs(Codec.TYPE type, List<Codec> loadSortedCodecs) {
            List<Codec> codecs = new ArrayList<Codec>(loadSortedCodecs.size());
            for (Codec c : loadSortedCodecs) {
                if (c.getType() == type) {
                    codecs.add(c);
                }
            }

            return new CodecSection(codecs);
        }

        private void publishSections(CodecSection s) {
            getListView().setAdapter(new SectionAdapter(CodecActivity.this, s));
        }

    }

    private class SectionController extends DragSortController {
        DragSortListView mDslv;

        public SectionController(DragSortListView dslv) {
            // Drags start on touch down and removal is turned off; the drag handle id is set
            // afterwards in onCreate.
            super(dslv, 0, DragSortController.ON_DOWN, 0);
            setRemoveEnabled(false);
            mDslv = dslv;
        }

        @Override
        public int startDragPosition(MotionEvent ev) {
            // Starts from the handle hit test and then rejects touches in the left third. With a
            // list 900 pixels wide, a touch at x = 300 or less returns MISS, while at x = 301 the
            // hit-test result stands.
            int res = super.dragHandleHitPosition(ev);
            int width = mDslv.getWidth();

            // dragging only starts from the right two thirds of the row
            int X = (int) ev.getX();
            if (X <= width/3) {
                res = DragSortController.MISS;
            }

            return res;
        }
    }

    public static void startActivity(Context context, Codec.TYPE type) {
        Intent intent = new Intent(context, CodecActivity.class);
        // The type travels as its enum name and onCreate turns it back with Codec.TYPE.valueOf, so
        // the extra must be present and spelled as an existing constant.
        intent.putExtra(CODECS_TYPE, type.name());

        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before getListView, which looks the list up by android.R.id.list.
        setContentView(R.layout.codecs_list);

        DragSortListView dslv = getListView();
        SectionController dc = new SectionController(dslv);
        dc.setDragHandleId(R.id.codec_drag_handle);

        dslv.setFloatViewManager(dc);
        dslv.setOnTouchListener(dc);

        // Must exist before cl.loadCodecs, which reads from it.
        mCodecStorage = new CodecStorage();

        CodecsLoader cl = new CodecsLoader();
        Codec.TYPE type = Codec.TYPE.valueOf(getIntent().getStringExtra(CODECS_TYPE));
        cl.loadCodecs(type);

        // Types other than AUDIO and VIDEO keep the activity's default title.
        switch (type) {
            case AUDIO:
                setTitle(R.string.settings_key_audio_codecs);
                break;
            case VIDEO:
                setTitle(R.string.settings_key_video_codecs);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Saves before super.onDestroy. storeCodecs iterates Codec.values(), so it writes every
        // codec's state, not only the codecs shown here.
        commit();
        super.onDestroy();
    }

    private void commit() {
        mCodecStorage.storeCodecs(this);
    }

    private DragSortListView getListView() {
        return (DragSortListView) findViewById(android.R.id.list);
    }

    @Override
    public Fragment getFragment() {
        return null;
    }
}
