package unique.packagename.contacts.groups;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the contact group tree. Children are linked by ContactsSearchQuery after loading.
 */
public class Group {

    private final int mId;
    private final int mParentId;
    private final String mName;
    private final boolean mDefault;
    private final List<Group> mChilds = new ArrayList<Group>();

    public Group(int id, int parentId, String name) {
        this(id, parentId, name, false);
    }

    public Group(int id, int parentId, String name, boolean isDefault) {
        mId = id;
        mParentId = parentId;
        mName = name;
        mDefault = isDefault;
    }

    public int getId() {
        return mId;
    }

    public int getParentId() {
        return mParentId;
    }

    public String getName() {
        return mName;
    }

    public List<Group> getChilds() {
        return mChilds;
    }

    public void addChild(Group group) {
        mChilds.add(group);
    }

    public void removeChildrens() {
        mChilds.clear();
    }

    /**
     * The group new contacts are added to; the tree opens on it.
     */
    public boolean isDefault() {
        return mDefault;
    }
}
