package unique.packagename.features.policies;

/**
 * Storage of the notification and mute policies of contacts and groups.
 */
public interface IPoliciesRepository {

    void add(Policy policy);

    void update(Policy policy);

    Policy fetch(Policy.FetchValues values);

    /**
     * @return the stored policy of the contact or group, or a new unsaved one when it has none
     */
    Policy fetch(String fetchId, int type);
}
