package unique.packagename.messages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.jalvatra.sip.SipUri;

import unique.packagename.InnerActivity;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.calling.CallGroupChatActivity;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.messages.groupchat.GroupChatInfoActivity;
import unique.packagename.messages.groupchat.GroupEntityImpl;
import unique.packagename.sip.IOnSipInfoListener;
import unique.packagename.widget.ActionBarView;

/**
 * Activity hosting the conversation of a group. The toolbar header shows the group's subject,
 * photo and participants, or who is typing, and opens the group info; the menu joins the group's
 * call.
 */
public class GroupChatActivity extends InnerActivity implements IOnSipInfoListener {

    private String mGcId;
    private ActionBarView mToolbarHeader;

    public static Intent newInstance(Context context, String gcNumber) {
        Intent intent = new Intent(context, GroupChatActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXTRA_URI", new SipUri(gcNumber));
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SipUri groupUri = getIntent().getParcelableExtra("EXTRA_URI");
        mGcId = groupUri != null ? groupUri.getUser() : null;
        super.onCreate(savedInstanceState);
        if (mGcId == null) {
            finish();
        }
    }

    @Override
    protected void setupContentView() {
        setContentView(R.layout.conversation_frame);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        mToolbarHeader = (ActionBarView) findViewById(R.id.toolbar_header_view);
        mToolbarHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(GroupChatInfoActivity.newInstance(GroupChatActivity.this, mGcId));
            }
        });
    }

    @Override
    public Fragment getFragment() {
        return mGcId != null ? GroupChatFragment.newInstance(new SipUri(mGcId)) : null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshHeader();
        VippieApplication.getSipManager().getMassagesManager().addInfoListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        VippieApplication.getSipManager().getMassagesManager().removeInfoListener(this);
    }

    private void refreshHeader() {
        GroupChatThreadData group = GroupEntityImpl.getInstance().fetchGroup(this, mGcId);
        String title = group == null || TextUtils.isEmpty(group.getSubject()) ? mGcId : group.getSubject();
        mToolbarHeader.bindTittle(title);
        mToolbarHeader.bindAvatar(group != null ? group.getPhotoPath() : null, true);
        mToolbarHeader.bindSubtitle(group != null ? getString(R.string.gc_settings_participants,
                String.valueOf(group.getMembers().size())) : "");
    }

    /**
     * A typing notice for this group names the member in the header until the member stops.
     */
    @Override
    public void onSipInfo(SipUri sipUri, String info) {
        if (info == null || !info.contains("<group_id>" + mGcId + "</group_id>")) {
            return;
        }
        if (info.contains("<typing_state>start</typing_state>")) {
            String name = TextUtils.isEmpty(sipUri.getDisplayName()) ? sipUri.getUser() : sipUri.getDisplayName();
            mToolbarHeader.bindSubtitle(getString(R.string.gc_typing, name));
        } else {
            refreshHeader();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.gc_call, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.gc_action_call_conference:
                startActivity(CallGroupChatActivity.newGroupChatCall(this, mGcId, true));
                return true;
            case R.id.gc_action_messages_settings:
                startActivity(GroupChatInfoActivity.newInstance(this, mGcId));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public String getName() {
        return null;
    }
}
