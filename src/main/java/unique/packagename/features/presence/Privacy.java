package unique.packagename.features.presence;

/**
 * The privacy settings the presence API keeps for the user, sent and read back as JSON through
 * Gson. The app hands them over whole and reads no field itself.
 */
public class Privacy {
}
